/*
 * Loads the document file list on an IO coroutine and groups it under the localized documents
 * label, posting the resulting nodes to documentInfoList for observers.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.loader.file.FileLoader
import kotlinx.coroutines.launch

class FolderSubDocumentViewModel(ctx: Application) : AndroidViewModel(ctx) {

    var documentInfoList: MutableLiveData<List<BaseNode>> = MutableLiveData()

    var hadLoadData = false

    /**
     * Each call starts a new query and nothing here skips repeated calls; postValue is used
     * because the result is delivered from an IO thread, and context is passed to FileLoader
     * unchanged, even when null.
     */
    fun loadData(context: Context?) {
        viewModelScope.launch(CoroutinesHelper.IO) {
            documentInfoList.postValue(
                NodeLoader.categoryType(
                    getApp().getString(R.string.documents_sm),
                    FileLoader.getDocumentList(context)
                )
            )
        }
    }
}
