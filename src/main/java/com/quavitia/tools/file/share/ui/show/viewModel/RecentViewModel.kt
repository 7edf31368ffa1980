/*
 * Carries only a flag noting whether the recent list has loaded.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel

class RecentViewModel : ViewModel() {

    var hadLoadData = false

}
