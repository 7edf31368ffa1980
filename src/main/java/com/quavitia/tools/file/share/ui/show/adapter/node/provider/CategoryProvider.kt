/*
 * Binds a category row of the node list from a CategoryNode, showing the title, its item count in
 * parentheses and a chosen or not-chosen mark. The root layout is registered for child clicks, but
 * this class defines no click handling of its own.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class CategoryProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_CATEGORY_NODE,
    override val layoutId: Int = R.layout.item_sub_category_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.cl_category__sm_)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        val holder = helper
        val data = item
        if (data is CategoryNode) {
            holder.setText(R.id.tv_title_sub_category_, data.title)
            // A count of 7 shows as "(7)".
            holder.setText(R.id.tv_sum_sub_category_, "(${data.getCount()})")
            holder.setImageResource(
                R.id.iv_choose_group_sub_,
                if (data.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_no_choose
            )
        }
    }
}
