/*
 * Keeps a loaded-once flag and four tab title string resources, in display order, for folders.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R

class FolderViewModel : ViewModel() {

    var hadLoadData = false

    internal val tabText: IntArray = intArrayOf(
        R.string.files_sm, R.string.documents_sm, R.string.e_books_sm, R.string.archive_sm
    )

}
