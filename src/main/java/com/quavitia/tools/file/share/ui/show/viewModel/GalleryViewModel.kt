/*
 * Stores a loaded-once flag and two tab title resources, photos then folders.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R

class GalleryViewModel : ViewModel() {

    var hadLoadData = false

    internal val tabText: IntArray = intArrayOf(R.string.photos_sm, R.string.folders_sm)

}
