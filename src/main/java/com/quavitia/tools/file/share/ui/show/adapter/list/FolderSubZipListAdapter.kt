/*
 * Binds DocumentInfo rows in a selectable list. Each row shows the name, the size in MB, an icon
 * and a radio button whose checked state is read from SelectHelper on every bind.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import androidx.appcompat.widget.AppCompatRadioButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.weight.SelectIconView

class FolderSubZipListAdapter(layoutResId: Int, data: MutableList<DocumentInfo>?) :
    BaseQuickAdapter<DocumentInfo, BaseViewHolder>(layoutResId, data) {

    init {
        // Taps on the whole row and on the radio button are both sent to the child-click listener
        // set on this adapter.
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.rbSelect)
    }

    private fun setRadioChecked(holder: BaseViewHolder, checked: Boolean) {
        holder.getView<AppCompatRadioButton>(R.id.rbSelect).isChecked = checked
    }

    private fun bindFileInfo(holder: BaseViewHolder, info: DocumentInfo) {
        holder.setText(R.id.tvTitle, info.displayName)
        holder.setText(R.id.tvSubTitle, byteToMB(info.size))
        holder.setGone(R.id.tvNum, true)
        // The checked state is recomputed on each bind, so a recycled view does not keep the
        // previous row's selection.
        setRadioChecked(holder, SelectHelper.isSelect(info))
    }

    override fun convert(holder: BaseViewHolder, item: DocumentInfo) {
        bindFileInfo(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
