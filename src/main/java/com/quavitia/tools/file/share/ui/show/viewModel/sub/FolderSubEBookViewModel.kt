/*
 * Finds e-book files on the IO dispatcher and publishes them as adapter nodes through LiveData.
 * NodeLoader.categoryType combines the localized e-books label with the list from FileLoader.
 * hadLoadData is not set here, so callers must set it themselves.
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

class FolderSubEBookViewModel(ctx: Application) : AndroidViewModel(ctx) {
    var hadLoadData = false

    var documentInfoList = MutableLiveData<List<BaseNode>?>()


    fun loadData(context: Context?) {
        viewModelScope.launch(CoroutinesHelper.IO) {
            // postValue is required because the coroutine runs off the main thread, and observers
            // get the nodes later on the main thread.
            documentInfoList.postValue(
                NodeLoader.categoryType(
                    getApp().getString(R.string.e_books_sm), FileLoader.getEBookList(context)
                )
            )
        }
    }
}
