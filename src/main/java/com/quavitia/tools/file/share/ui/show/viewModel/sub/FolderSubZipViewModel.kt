/*
 * Finds archive files on the IO dispatcher and publishes them as adapter nodes through LiveData.
 * NodeLoader.categoryType combines the localized archive label with the list from FileLoader.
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

class FolderSubZipViewModel(ctx: Application) : AndroidViewModel(ctx) {
    var hadLoadData = false

    var documentInfoList = MutableLiveData<List<BaseNode>?>()

    fun loadData(context: Context?) {
        viewModelScope.launch(CoroutinesHelper.IO) {
            // postValue is needed because this runs on the IO dispatcher, and a null list is
            // passed on to categoryType unchanged.
            documentInfoList.postValue(
                NodeLoader.categoryType(
                    getApp().getString(R.string.archive_sm), FileLoader.getZipList(context)
                )
            )
        }
    }
}
