/*
 * Binds an image row: the thumbnail through SelectIconView and a selection mark that uses a
 * photo-style icon when unselected. Tapping the preview view opens the image in ImageViewActivity.
 * A second convert handles partial updates: when the first payload is a Boolean, it only redraws
 * the selection mark and leaves the thumbnail as bound before.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.ui.view.ImageViewActivity
import com.quavitia.tools.file.share.weight.SelectIconView

class ImageProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_IMAGE_NODE,
    override val layoutId: Int = R.layout.item_record_image_layout_sm
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.iv_view_photo_sf)
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)

        when (view.id) {
            R.id.iv_view_photo_sf -> {
                (data as? DataNode)?.let {
                    ImageViewActivity.openIt(context, it.data)
                }
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is DataNode) {
            // Non-image payloads in a DataNode leave the icon untouched.
            if (item.data is ImageInfo) {
                helper.getViewOrNull<SelectIconView>(R.id.ivIcon)?.let {
                    it.setIcon(item.data)
                }
            }
        }
        if (item is NodeAction) {
            helper.setImageResource(
                R.id.iv_choose_item_record_,
                if (item.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_choose_photo
            )
        }
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // The library calls this overload instead of the full convert when payloads are present. A
        // selection change sent with a Boolean payload therefore updates just the mark without
        // reloading the image, while any other payload only gets what the super call does.
        if (payloads.isNotEmpty() && payloads[0] is Boolean) {
            if (item is NodeAction) {
                helper.setImageResource(
                    R.id.iv_choose_item_record_,
                    if (item.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_choose_photo
                )
            }
        }
    }

}
