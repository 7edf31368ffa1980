/*
 * Loads package APK files on the IO dispatcher and posts them, wrapped under a category header
 * labelled with the packages string, to apkPackageList.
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
import com.quavitia.tools.file.share.ui.show.loader.file.ApkLoader
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ApkSubPackageViewModel(ctx: Application) : AndroidViewModel(ctx) {

    var hadLoadData = false

    var apkPackageList = MutableLiveData<List<BaseNode>>()

    fun loadData(context: Context?) {
        // No job is kept, so each call starts a new load and the last one to finish sets the list.
        viewModelScope.launch(CoroutinesHelper.IO) {
            apkPackageList.postValue(
                NodeLoader.categoryType(
                    getApp().getString(R.string.packages_sm),
                    ApkLoader.getApkPackageList({
                        // Tells the loader to stop once the view model scope is cancelled.
                        isActive.not()
                    }, context)
                )
            )
        }
    }

}
