/*
 * Binds a collapsible category-type header row and lets it open or close its children. convert
 * fills the title, count and selection mark the same way as the plain category row. It also sets
 * the end margin of the selection mark from the node. Tapping the row's root layout toggles the
 * node through the adapter's expand and collapse calls, but only when the node allows clicks.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class CategoryTypeProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_CATEGORY_TYPE_NODE,
    override val layoutId: Int = R.layout.item_sub_category_type_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.cl_category_type_sm_)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        val holder = helper
        val data = item
        if (data is CategoryTypeNode) {
            holder.setText(R.id.tv_title_sub_category_, data.title)
            holder.setText(R.id.tv_sum_sub_category_, "(${data.getCount()})")
            holder.setImageResource(
                R.id.iv_choose_group_sub_,
                if (data.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_no_choose
            )
            val subs = holder.getView<View>(R.id.iv_choose_group_sub_)
            val layoutParams = subs.layoutParams
            // Only margin-aware params can carry marginEnd; for any other params type the margin
            // is left unchanged.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.marginEnd = data.marginEnd.toInt()
            }
            // Assigning the params back is what makes the view request a new layout; changing the
            // field in place alone would not re-measure the row.
            subs.layoutParams = layoutParams
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.cl_category_type_sm_ -> {
                if (data is CategoryTypeNode && data.canClick) {
                    if (data.isExpanded) {
                        getAdapter()?.collapse(position, false)
                    } else {
                        getAdapter()?.expand(position, false)
                    }
                }
            }
        }
    }
}
