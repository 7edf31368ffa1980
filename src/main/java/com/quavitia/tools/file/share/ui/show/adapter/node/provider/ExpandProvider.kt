/*
 * Binds an expandable group header and toggles it open or closed. convert styles the header by its
 * expanded state and sets the title, child count and selection mark. It chooses the leading icon
 * from the node's animation data: a DataNode gets its file icon, with a different overlay resource
 * for origin 2 or 3, and anything else gets the folder icon. Tapping the header area expands or
 * collapses the group through the adapter.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.annotation.SuppressLint
import android.view.View
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.ExpandNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.weight.SelectIconView

class ExpandProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_EXPAND_NODE,
    override val layoutId: Int = R.layout.item_sub_expand_layout_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.cl_expand_title_sm)
    }

    @SuppressLint("ResourceAsColor")
    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        val holder = helper
        val expand = item
        super.convert(holder, expand)

        if (expand is ExpandNode) {
            // Both branches set the background and the bottom line, so a recycled holder never
            // keeps the previous group's look; an open group hides its bottom line.
            if (expand.isExpanded) {
                helper.getView<View>(R.id.cl_expand_title_sm)
                    .setBackgroundColor(helper.getView<View>(R.id.cl_expand_title_sm).resources.getColor(R.color.expand_color))
                helper.setVisible(R.id.view_bottom_line, false)
            } else {
                helper.getView<View>(R.id.cl_expand_title_sm)
                    .setBackgroundColor(helper.getView<View>(R.id.cl_expand_title_sm).resources.getColor(R.color.white_sm))
                helper.setVisible(R.id.view_bottom_line, true)
            }
            helper.setImageResource(
                R.id.iv_expand_sub_,
                if (expand.isExpanded) R.mipmap.ic_sing_next_on else R.mipmap.ic_sing_next
            )
            helper.setText(R.id.tv_title_sub_expand_, expand.title)
            helper.setText(R.id.tv_sum_sub_expand_, "(${expand.getCount()})")
            helper.setImageResource(
                R.id.iv_choose_group_sub_,
                if (expand.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_no_choose
            )
            // The icon comes from whatever getAnimationData returns rather than from the node
            // itself.
            val subBase = expand.getAnimationData()
            if (subBase is DataNode) {
                // Origin 2 passes ic_sing_special and origin 3 passes ic_sing_singer as the second
                // setIcon argument; every other value uses setIcon's default.
                when (expand.origin) {
                    2 -> {
                        helper.getViewOrNull<SelectIconView>(R.id.ivIcon)
                            ?.setIcon(subBase.data, R.mipmap.ic_sing_special)
                    }
                    3 -> {
                        helper.getViewOrNull<SelectIconView>(R.id.ivIcon)
                            ?.setIcon(subBase.data, R.mipmap.ic_sing_singer)
                    }
                    else -> {
                        helper.getViewOrNull<SelectIconView>(R.id.ivIcon)?.setIcon(subBase.data)
                    }
                }
            } else {
                // Without a DataNode there is no file to derive an icon from, so a fixed folder
                // image is used.
                helper.setImageResource(R.id.ivIcon, R.mipmap.ic_folder)
            }
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.cl_expand_title_sm -> {
                if (data is ExpandNode) {
                    if (data.isExpanded) {
                        // The false argument turns off the adapter's animation for this change, in
                        // both directions.
                        getAdapter()?.collapse(position, false)
                    } else {
                        getAdapter()?.expand(position, false)
                    }
                }

            }
        }
    }
}
