/*
 * Republishes the shared SelectHelper selection through LiveData: each notify method reads the
 * helper's current count, total size or list and pushes it to observers, so changes made through
 * SelectHelper reach the UI only after a matching notify call.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.ui.SelectHelper

class LocalViewModel : ViewModel() {

    var hadLoadData = false

    /**
     * Seven tab icons, built as a boxed array and then converted to a primitive IntArray.
     */
    internal val tabIcon: IntArray = arrayOf(
        R.drawable.tab_icon_recent, R.drawable.tab_icon_ram, R.drawable.tab_icon_app,
        R.drawable.tab_icon_video, R.drawable.tab_icon_image, R.drawable.tab_icon_audio,
        R.drawable.tab_icon_contact
    ).toIntArray()

    var selectedNum = MutableLiveData<Int>()
    var selectedSize = MutableLiveData<Long>()
    var selectedList = MutableLiveData<MutableList<TransferData>>()

    fun removeSelected(data: TransferData) {
        SelectHelper.removeWait(data)
        notifySelectedNum()
        notifySelectedList()
    }

    fun clearSelectedList() {
        SelectHelper.clear()
        notifySelectedNum()
        notifySelectedList()
    }

    /**
     * Assigns value directly, so this and the other notify methods must run on the main thread.
     */
    fun notifySelectedNum() {
        selectedNum.value = SelectHelper.waitInfo.size
    }

    fun notifySelectedSize() {
        selectedSize.value = SelectHelper.selectedSize
    }

    fun notifySelectedList() {
        selectedList.value = SelectHelper.waitInfo
    }

    /**
     * Reassigns the current value so observers fire again after the list was changed in place.
     */
    fun refreshSelectedList() {
        selectedList.value = selectedList.value
    }

}
