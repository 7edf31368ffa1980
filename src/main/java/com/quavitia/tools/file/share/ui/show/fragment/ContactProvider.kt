/*
 * Binds one contact row in a node list: the selection mark, the avatar, and either a name with
 * phone or a name alone. The base SubNodeProvider convert runs first. The node is then checked
 * separately for selection state and for contact data, so a node that is only one of these gets
 * only that part bound.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.SubNodeProvider
import com.quavitia.tools.file.share.weight.SelectIconView

class ContactProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_Contact_NODE,
    override val layoutId: Int = R.layout.item_sub_contact_comom
) : SubNodeProvider(animationAction) {

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is NodeAction) {
            helper.setImageResource(
                R.id.iv_choose_item_sub_,
                if (item.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_no_choose
            )
        }
        // The avatar view is optional in the layout, so when R.id.ivIcon is absent getViewOrNull
        // returns null and the icon step is skipped.
        if (item is DataNode && item.data is ContactInfo) {
            val vIcon: SelectIconView? = helper.getViewOrNull(R.id.ivIcon)
            vIcon?.setIcon(item.data)

            val phone = item.data.transformPhone()
            // Without a phone number only the name is shown, on the single-line title
            if (phone.isEmpty()) {
                helper.setVisible(R.id.tvTitle, false)
                helper.setVisible(R.id.tvTitle2, true)
                helper.setVisible(R.id.tvSubTitle, false)
                helper.setText(R.id.tvTitle2, item.data.displayName)
            } else {
                // Visibility is set on all three views in both branches because holders are
                // recycled, and a row may still show the other layout from its last item.
                helper.setVisible(R.id.tvTitle, true)
                helper.setVisible(R.id.tvTitle2, false)
                helper.setVisible(R.id.tvSubTitle, true)
                helper.setText(R.id.tvTitle, item.data.displayName)
                helper.setText(R.id.tvSubTitle, phone)
            }
        }
    }
}
