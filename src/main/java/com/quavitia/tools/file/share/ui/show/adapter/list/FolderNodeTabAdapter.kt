/*
 * Renders FolderNode entries as a row of tabs, each labelled with its folder name, with taps on a
 * tab reported to the host as child clicks.
 */
package com.quavitia.tools.file.share.ui.show.adapter.list

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.folder.FolderNode

class FolderNodeTabAdapter(layoutResId: Int, data: MutableList<FolderNode>?) :
    BaseQuickAdapter<FolderNode, BaseViewHolder>(layoutResId, data) {

    init {
        addChildClickViewIds(R.id.itemView)
    }

    override fun convert(holder: BaseViewHolder, item: FolderNode) {
        holder.setText(R.id.tabText, item.folderName)
        "item :${item.nowPath}"
        // The node whose path is the primary shared storage root gets a fixed label instead of its
        // folder name.
        if (item.nowPath == "/storage/emulated/0") {
            holder.setText(R.id.tabText, "Internal storage")
        }
        // The flag view is hidden only on the last node, found by its position in data. For three
        // nodes, indices 0 and 1 show it and index 2 does not. With equal entries, indexOf returns
        // the first match.
        if (data.indexOf(item) == data.size - 1) {
            holder.setVisible(R.id.ivFlag, false)
        } else {
            holder.setVisible(R.id.ivFlag, true)
        }
    }
}
