/*
 * Loads the installed APK list on the IO dispatcher and publishes it as a node tree: a single
 * category header, labelled with the install string, whose children grow as the loader reports
 * batches. Each batch is appended to the same list and the whole list is posted again, so
 * observers see it grow step by step.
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
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.loader.file.ApkLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ApkSubInstalledViewModel(ctx: Application) : AndroidViewModel(ctx) {

    var hadLoadData = false

    var apkInstalledList = MutableLiveData<List<BaseNode>>()

    var job: Job? = null

    fun loadData() {
        // Cancels any earlier load so only the latest one appends and posts.
        job?.cancel()
        job = viewModelScope.launch(CoroutinesHelper.IO) {
            val dl = ArrayList<BaseNode>()
            val typeName = getApp().getString(R.string.install_sm)
            dl.add(CategoryTypeNode(typeName))
            try {

                ApkLoader.getApkInstalledList({
                    // Reports true once this coroutine is cancelled, letting the loader stop
                    // early.
                    isActive.not()
                }) { data ->
                    val node = dl.first()
                    if (node is CategoryNode) {
                        node.childNode.addAll(data.map {
                            DataNode(it)
                        })
                    }
                    // Uses postValue because this callback runs off the main thread.
                    apkInstalledList.postValue(dl)
                }
            } catch (ex: Exception) {
                val msg = "加载APK错误 ${ex.message}"
            }
        }
    }

}
