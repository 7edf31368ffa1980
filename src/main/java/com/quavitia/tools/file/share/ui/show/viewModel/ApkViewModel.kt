/*
 * Holds the APK screen's tab label resources and a flag recording whether its data has loaded.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R

class ApkViewModel : ViewModel() {

    var hadLoadData = false

    internal val tabText: IntArray = intArrayOf(R.string.installed_sm, R.string.packages_sm)

}
