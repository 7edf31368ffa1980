/*
 * Binds the rows of the already-selected TransferData list: title, size in MB and icon. Every bind
 * shows the clear button and hides the selection controls.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.weight.SelectIconView

class SelectedListAdapter(layoutResId: Int, data: MutableList<TransferData>?) :
    BaseQuickAdapter<TransferData, BaseViewHolder>(layoutResId, data) {
    init {
        // Taps on the clear button and the icon both reach the adapter's child-click listener.
        addChildClickViewIds(R.id.ivClear)
        addChildClickViewIds(R.id.ivIcon)
    }

    private fun bindTitleAndSize(holder: BaseViewHolder, data: TransferData) {
        holder.setText(R.id.tvTitle, data.displayName)
        holder.setText(R.id.tvSubTitle, byteToMB(data.size))
    }

    override fun convert(holder: BaseViewHolder, item: TransferData) {
        bindTitleAndSize(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
        // Visibility is set on every bind because a recycled holder must not keep another state.
        holder.setVisible(R.id.ivClear, true)
        holder.setVisible(R.id.rbSelect, false)
        // The choose marker is looked up with getViewOrNull, so it is hidden only when the layout
        // contains it.
        holder.getViewOrNull<View>(R.id.iv_choose_item_sub_)?.setVisibility(View.GONE)
        holder.setVisible(R.id.tvNum, false)
    }
}
