/*
 * Renders contact section header rows, with the same view type that ContactTypeNode reports, after
 * the base SubNodeProvider binding.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.SubNodeProvider

class ContactTypeProvider(
        animationAction: AnimationAction,
        override val itemViewType: Int = NodeLoader.ITEM_Contact_TYPE_NODE,
        override val layoutId: Int = R.layout.item_contact_type_sm
) : SubNodeProvider(animationAction) {

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        // Other node types that reach this provider keep only the base binding, and the title is
        // set just for ContactTypeNode.
        if (item is ContactTypeNode) {
            helper.setText(R.id.tv_title_sub_category_, item.title)
        }
    }
}
