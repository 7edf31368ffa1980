/*
 * Binds video rows: the duration, the size, a title with optional hint highlighting, the icon and
 * a choose mark. Tapping the icon opens VideoLookActivity with the node's data, while the choose
 * ids and the item view still go through SubNodeProvider's selection toggle first.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.addHintColor
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.helper.getTimeString
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.ui.view.VideoLookActivity
import com.quavitia.tools.file.share.weight.SelectIconView

class VideoProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_VIDEO_NODE,
    override val layoutId: Int = R.layout.item_sub_video_comom
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.ivIcon)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        if (item is DataNode && item.data is VideoInfo) {
            // removePrefix drops only one leading "00:": "00:03:25" becomes "03:25", "00:00:05"
            // becomes "00:05", and a string without that prefix is kept whole.
            val second = getTimeString((item.data as VideoInfo).duration).removePrefix("00:")
            helper.setText(R.id.tvSubTitle, second)
            helper.setText(R.id.tvSize, byteToMB(item.data.size))
            item.hintText.let {
                // A null or empty hintText shows the plain name; otherwise addHintColor builds
                // styled text from the name and the hint, and the non-empty check is what the
                // later !! relies on.
                if (it.isNullOrEmpty()) {
                    helper.setText(R.id.tvTitle, item.data.displayName)
                } else {
                    helper.getViewOrNull<TextView>(R.id.tvTitle)?.text =
                        addHintColor(item.data.displayName, item.hintText!!)

                }
            }
            helper.getViewOrNull<SelectIconView>(R.id.ivIcon)?.setIcon(item.data)
            helper.setImageResource(
                R.id.iv_choose_item_sub_,
                if (item.isSelect()) {
                    R.mipmap.ic_choose
                } else {
                    R.mipmap.ic_no_choose
                }
            )
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            // ivIcon is registered only in this class, and the base onChildClick has no branch for
            // it, so an icon tap opens the viewer without changing selection.
            R.id.ivIcon -> if (data is DataNode) {
                VideoLookActivity.openIt(context, data.data)
            }
        }
    }
}
