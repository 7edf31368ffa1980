/*
 * Binds ApkInfo rows for package files: name, byteToMB size text, icon, and a radio button whose
 * state is read from SelectHelper on each bind. Taps on the row and on the radio button reach the
 * host as child clicks. The count field of the shared row layout is hidden for these items.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import androidx.appcompat.widget.AppCompatRadioButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.weight.SelectIconView

class ApkSubPackageListAdapter(layoutResId: Int, data: MutableList<ApkInfo>?) :
    BaseQuickAdapter<ApkInfo, BaseViewHolder>(layoutResId, data) {

    init {
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.rbSelect)
    }

    private fun applyCheck(holder: BaseViewHolder, check: Boolean) {
        val rb = holder.getView<AppCompatRadioButton>(R.id.rbSelect)
        // Assigning isChecked on every bind, true or false, stops a recycled holder from showing
        // another row's state.
        rb.isChecked = check
    }

    private fun bindItem(holder: BaseViewHolder, apk: ApkInfo) {
        holder.setText(R.id.tvTitle, apk.displayName)
        holder.setText(R.id.tvSubTitle, byteToMB(apk.size))
        holder.setGone(R.id.tvNum, true)
        applyCheck(holder, SelectHelper.isSelect(apk))
    }

    override fun convert(holder: BaseViewHolder, item: ApkInfo) {
        bindItem(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
