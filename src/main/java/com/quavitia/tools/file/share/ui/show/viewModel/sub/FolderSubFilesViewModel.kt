/*
 * Holds the current folder node for tab-style navigation and lets the tail of its parent path be
 * trimmed and re-published.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quavitia.tools.folder.FolderNode

class FolderSubFilesViewModel : ViewModel() {

    var hadLoadData = false

    var folderNode = MutableLiveData<FolderNode?>()

    /**
     * Removes the last i entries from the node's parent list. It needs a non-null node and at
     * least i entries. Reassigning the same value afterwards makes LiveData notify observers of
     * the in-place change.
     */
    fun removeTabFromEnd(i: Int) {
        repeat(i) {
            folderNode.value!!.getParentL().removeAt(folderNode.value!!.getParentL().size - 1)
        }
        folderNode.value = folderNode.value
    }

    fun setFolderNode(folderNode: FolderNode) {
        this.folderNode.value = folderNode
    }
}
