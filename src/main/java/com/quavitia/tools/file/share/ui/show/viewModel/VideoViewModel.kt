/*
 * Stores a loaded-once flag plus two tab title resources, videos then folders.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R

class VideoViewModel : ViewModel() {

    var hadLoadData = false

    internal val tabText: IntArray = intArrayOf(R.string.videos_sm, R.string.folders_sm)

}
