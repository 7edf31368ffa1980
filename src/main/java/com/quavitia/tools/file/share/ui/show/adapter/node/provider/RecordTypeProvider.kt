/*
 * Binds header-style rows. A CategoryNode gets its title, a count such as "(5)" when getCount() is
 * 5, and a chosen or unchosen mark; a RecordTypeNode gets its icon tinted black. The two checks
 * are separate ifs, so a node matching both types receives both bindings.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordTypeNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction

class RecordTypeProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_RECORD_TYPE_NODE,
    override val layoutId: Int = R.layout.item_sub_record_type_sm
) : SubNodeProvider(animationAction) {
    init {
        // Adds this area to the clickable child ids, on top of the three registered by
        // SubNodeProvider.
        addChildClickViewIds(R.id.cl_category__sm_)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is CategoryNode) {

            helper.setText(R.id.tv_title_sub_category_, item.title)
            helper.setText(R.id.tv_sum_sub_category_, "(${item.getCount()})")
            helper.setImageResource(
                R.id.iv_choose_group_sub_,
                if (item.isSelect()) {
                    R.mipmap.ic_choose
                } else {
                    R.mipmap.ic_no_choose
                }
            )
        }
        if (item is RecordTypeNode) {
            val imageView = helper.getView<ImageView>(R.id.iv_record_c_icon_sf)
            // The drawable from this resource is then tinted: SRC_ATOP paints black over its
            // opaque pixels and leaves transparent ones clear, and a null drawable skips the tint.
            imageView.setImageResource(item.icon)
            (imageView.drawable)?.colorFilter = PorterDuffColorFilter(
                Color.BLACK, PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}
