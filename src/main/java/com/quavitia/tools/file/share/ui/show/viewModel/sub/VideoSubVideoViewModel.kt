/*
 * Scans the device's videos on a background dispatcher and publishes them as adapter nodes, either
 * grouped under one type label or expanded by folder.
 */
package com.quavitia.tools.file.share.ui.show.viewModel.sub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.loader.media.VideoLoader
import kotlinx.coroutines.launch

class VideoSubVideoViewModel(ctx: Application) : AndroidViewModel(ctx) {

    var hadLoadData = false
    var videoInfoList = MutableLiveData<List<BaseNode>>()

    // showType 0 groups the videos by type, any other value by folder
    fun loadData(showType: Int) {
        // Each call starts a new scan, so repeated calls all post their results, and whichever
        // finishes last is what observers see.
        viewModelScope.launch(CoroutinesHelper.IO) {
            val list0 = VideoLoader.getVideoList(getApp())
            val list = if (showType == 0) {
                NodeLoader.categoryType(getApp().getString(R.string.video_sm), list0)
            } else {
                NodeLoader.expandVideo4Folder(list0)
            }
            // postValue is used because this coroutine runs off the main thread.
            videoInfoList.postValue(list)
        }
    }
}
