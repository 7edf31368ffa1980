/*
 * Holds a loaded-once flag and four music tab title resources, with folders last.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R

class MusicViewModel : ViewModel() {

    var hadLoadData = false

    internal val tabText: IntArray = intArrayOf(
        R.string.songs_sm, R.string.artists_sm, R.string.albums_sm, R.string.folders_sm
    )

}
