/*
 * Binds DocumentInfo rows with display name, byteToMB size text, icon and a radio button showing
 * whether SelectHelper currently holds the document. Taps on the row and on the radio button are
 * passed on as child clicks, so the host toggles selection and rebinds. The count text of the
 * layout is hidden.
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

class FolderSubDocumentListAdapter(layoutResId: Int, data: MutableList<DocumentInfo>?) :
    BaseQuickAdapter<DocumentInfo, BaseViewHolder>(layoutResId, data) {

    init {
        addChildClickViewIds(R.id.itemView)
        addChildClickViewIds(R.id.rbSelect)
    }

    /**
     * Set on every bind in both directions, so recycled holders always match the current
     * selection.
     */
    private fun applyCheck(holder: BaseViewHolder, check: Boolean) {
        holder.getView<AppCompatRadioButton>(R.id.rbSelect).isChecked = check
    }

    private fun bindItem(holder: BaseViewHolder, doc: DocumentInfo) {
        holder.setText(R.id.tvTitle, doc.displayName)
        holder.setText(R.id.tvSubTitle, byteToMB(doc.size))
        holder.setGone(R.id.tvNum, true)
        applyCheck(holder, SelectHelper.isSelect(doc))
    }

    override fun convert(holder: BaseViewHolder, item: DocumentInfo) {
        bindItem(holder, item)
        holder.getView<SelectIconView>(R.id.ivIcon).setIcon(item)
    }
}
