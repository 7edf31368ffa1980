/*
 * Binds VideoInfo rows in a selectable list. Each row shows the name, the duration formatted by
 * timeParse, the size in MB, an icon and a radio button checked from SelectHelper.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import androidx.appcompat.widget.AppCompatRadioButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.helper.timeParse
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.weight.SelectIconView

class VideoSubVideoListAdapter(layoutResId: Int, data: MutableList<VideoInfo>?) :
    BaseQuickAdapter<VideoInfo, BaseViewHolder>(layoutResId, data) {
    init {
        // Taps on the row and on the radio button go to the adapter's child-click listener.
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.rbSelect)
    }

    private fun setRadioChecked(holder: BaseViewHolder, checked: Boolean) {
        holder.getView<AppCompatRadioButton>(R.id.rbSelect).isChecked = checked
    }

    private fun bindVideoInfo(holder: BaseViewHolder, info: VideoInfo) {
        holder.setText(R.id.tvTitle, info.displayName)
        // The subtitle holds the duration here, so the size goes to its own tvSize view.
        holder.setText(R.id.tvSubTitle, timeParse(info.duration))
        holder.setText(R.id.tvSize, byteToMB(info.size))
        // Selection is read again on each bind so recycled rows show the current state.
        setRadioChecked(holder, SelectHelper.isSelect(info))
    }

    override fun convert(holder: BaseViewHolder, item: VideoInfo) {
        bindVideoInfo(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
