/*
 * Lists a folder node's contents by reading them off the main thread and publishing both the
 * resolved node and its rows as LiveData. setFolderNode moves the change callback from the old
 * node to the new one, so a change reported by the node reloads the listing for whatever node is
 * current. onCleared detaches that callback. The companion holds the keys for passing a node and a
 * sub-load flag.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.ui.show.loader.folder.FolderRv
import com.quavitia.tools.folder.FolderNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderSubFilesListViewModel(ctx: Application) : AndroidViewModel(ctx) {
    var hadLoadData = false

    var subLoad = false

    var documentInfoList = MutableLiveData<List<FolderRv>>()

    var folderNode = MutableLiveData<FolderNode?>()


    /**
     * The folder read runs on IO, and FolderRv.changeIt turns its result into a pair of the node
     * and its rows.
     */
    private suspend fun loadFolderList(node: FolderNode? = null): Pair<FolderNode, List<FolderRv>> {
        val list = withContext(Dispatchers.IO) {
            ShareG.folderGlobal.loadFolder(node)
        }
        return FolderRv.changeIt(list)
    }

    fun justSetFolderNode(node: FolderNode?) {
        folderNode.value = node
    }

    fun loadData(node: FolderNode? = null) {
        viewModelScope.launch {
            val li = loadFolderList(node)
            // The returned node is published rather than the requested one, so even a null request
            // ends with a non-null node stored.
            folderNode.postValue(li.first)
            documentInfoList.postValue(li.second)
        }
    }

    /**
     * Detaching the callback stops a later change from reloading through a cleared ViewModel.
     */
    public override fun onCleared() {
        super.onCleared()
        currentFolderNode?.setNotifyUI(null)
    }

    val currentFolderNode: FolderNode?
        get() = folderNode.value

    private fun reloadFolderNode(model: FolderSubFilesListViewModel) {
        model.loadData(model.currentFolderNode)
    }

    fun setFolderNode(node: FolderNode?) {
        // Detaching first keeps the previous node from triggering reloads after the switch.
        currentFolderNode?.setNotifyUI(null)
        // Reload the listing whenever the node reports a change
        node?.setNotifyUI {
            reloadFolderNode(this@FolderSubFilesListViewModel)
        }
        // This is set synchronously, so it must run on the main thread, and currentFolderNode can
        // read it back at once.
        folderNode.value = node
    }

    companion object {
        const val FOLDER_NODE_KEY = "FolderNode"
        const val SUB_LOAD_KEY = "SubLoad"
    }
}
