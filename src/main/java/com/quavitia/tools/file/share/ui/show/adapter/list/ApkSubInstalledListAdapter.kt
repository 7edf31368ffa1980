/*
 * Binds installed-app ApkInfo rows for BaseQuickAdapter: the name, a size string from byteToMB, an
 * icon through SelectIconView, and a selection mark read from SelectHelper on every bind. Taps on
 * the row and on the mark are delivered as child clicks, so the host screen toggles selection and
 * must refresh the item for the mark to change.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.weight.SelectIconView

class ApkSubInstalledListAdapter(layoutResId: Int) :
    BaseQuickAdapter<ApkInfo, BaseViewHolder>(layoutResId) {

    init {
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.ivSelect)
    }

    /**
     * Clearing the drawable on unselected rows matters because holders are recycled; without it, a
     * reused view would keep the previous row's mark.
     */
    private fun applyCheck(holder: BaseViewHolder, check: Boolean) {
        val iv = holder.getView<ImageView>(R.id.ivSelect)
        if (check) {
            iv.setImageResource(R.mipmap.ic_choose)
        } else {
            iv.setImageDrawable(null)
        }
    }

    private fun bindItem(holder: BaseViewHolder, apk: ApkInfo) {
        holder.setText(R.id.tvTitle, apk.displayName)
        holder.setText(R.id.tvSubTitle, byteToMB(apk.size))
        applyCheck(holder, SelectHelper.isSelect(apk))
    }

    override fun convert(holder: BaseViewHolder, item: ApkInfo) {
        bindItem(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
