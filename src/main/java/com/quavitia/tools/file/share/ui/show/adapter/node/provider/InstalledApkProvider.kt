/*
 * Binds grid cells for DataNode items that carry ApkInfo: the icon, the display name, the size
 * converted by byteToMB, and a selection mark. Selection toggling and the animation callback come
 * from SubNodeProvider, whose convert runs first to set the item view tag.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.weight.SelectIconView

class InstalledApkProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_INSTALL_APK_NODE,
    override val layoutId: Int = R.layout.item_sub_comom_grid
) : SubNodeProvider(animationAction) {

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is DataNode && item.data is ApkInfo) {
            val data = item.data
            helper.getView<SelectIconView>(R.id.ivIcon).setIcon(data)
            helper.setText(R.id.tvTitle, data.displayName)
            helper.setText(R.id.tvSubTitle, byteToMB(data.size))
            // Both branches write ivSelect because holders are reused; clearing the drawable keeps
            // a checkmark from an earlier selected row off an unselected one.
            if (item.isSelect()) {
                helper.setImageResource(R.id.ivSelect, R.mipmap.ic_choose)
            } else {
                helper.setImageDrawable(R.id.ivSelect, null)
            }
        }
    }
}
