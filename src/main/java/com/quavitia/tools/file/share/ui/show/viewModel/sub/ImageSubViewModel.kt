/*
 * Loads the device's image list once in the background when the view model is built, and shares
 * that one result between two views: images grouped by date and images by folder. Each load call
 * fills its LiveData only while it is still null, and returns whether it started a load. reLoad
 * clears both lists and starts a fresh scan, so the next load calls rebuild them from new data.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.loader.media.ImageLoader
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ImageSubViewModel(ctx: Application) : AndroidViewModel(ctx) {

    val image4date = MutableLiveData<List<BaseNode>?>()
    val image4folder = MutableLiveData<List<BaseNode>?>()

    private var imageListTask: Deferred<List<ImageInfo>>? = null

    init {
        imageListTask = viewModelScope.async(Dispatchers.IO) {
            ImageLoader.getImageList(getApp())
        }
    }

    private suspend fun loadImageList(): List<ImageInfo> {
        // Both groupings await the same Deferred, so a single scan serves them both; if no task is
        // set, an empty list is used.
        return imageListTask?.await() ?: ArrayList()
    }

    fun load4date(): Boolean {
        val needReload = image4date.value == null
        if (!needReload) return false

        // viewModelScope runs on the main thread, so the LiveData value can be set directly here.
        viewModelScope.launch {
            image4date.value = NodeLoader.categoryImage4Date(loadImageList())
        }
        return true
    }

    fun load4folder(): Boolean {
        val needReload = image4folder.value == null
        if (!needReload) return false

        viewModelScope.launch {
            image4folder.value = NodeLoader.expandImage4Folder(loadImageList())
        }
        return true
    }

    fun reLoad() {
        image4date.value = null
        image4folder.value = null
        imageListTask?.cancel()
        imageListTask = viewModelScope.async(Dispatchers.IO) {
            ImageLoader.getImageList(getApp())
        }
    }
}
