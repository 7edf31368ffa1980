/*
 * Binds the common file row used for audio, contacts, documents, folders, apps and any other
 * DataNode payload. convert first resets the small sign icon to hidden and draws the selection
 * mark for NodeAction items. It then sets the file icon, picks a subtitle and optional sign icon
 * by payload type, and sets the title, highlighting the node's hint text when there is one.
 * Tapping the icon opens the file for audio, document, video and folder payloads; other types
 * ignore the tap.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.provider

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.addHintColor
import com.quavitia.tools.file.share.helper.date2String
import com.quavitia.tools.file.share.helper.getTimeString
import com.quavitia.tools.file.share.helper.toGbMbKb
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.ui.view.ViewHelper
import com.quavitia.tools.file.share.weight.SelectIconView

class DefaultProvider(
    animationAction: AnimationAction,
    override val itemViewType: Int = NodeLoader.ITEM_DEFAULT_NODE,
    override val layoutId: Int = R.layout.item_sub_comom
) : SubNodeProvider(animationAction) {

    init {
        addChildClickViewIds(R.id.ivIcon)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        super.convert(helper, item)
        // Rows are recycled, so the sign icon is hidden up front and only the audio, document and
        // folder branches turn it back on.
        helper.setVisible(R.id.iv_sign_default_sf, false)
        when (item) {
            is NodeAction -> {
                helper.setImageResource(
                    R.id.iv_choose_item_sub_,
                    if (item.isSelect()) R.mipmap.ic_choose else R.mipmap.ic_no_choose
                )
            }
        }
        when (item) {
            is DataNode -> {
                val file = item.data
                val ivIcon = helper.getViewOrNull<SelectIconView>(R.id.ivIcon)
                ivIcon?.setIcon(item.data)

                when (file) {
                    is AudioInfo -> {
                        helper.setImageResource(R.id.iv_sign_default_sf, R.mipmap.ic_music_play)
                        helper.setVisible(R.id.iv_sign_default_sf, true)
                        // Only one leading "00:" is dropped: "00:03:25" becomes "03:25", while
                        // "01:03:25" stays as it is.
                        val time = getTimeString(file.duration.toLong()).removePrefix("00:")
                        helper.setText(
                            R.id.tvSubTitle,
                            "$time" + "    " + toGbMbKb(file.size)
                        )
                    }
                    is ContactInfo -> {
                        helper.setText(R.id.tvSubTitle, file.transformPhone())
                    }
                    is DocumentInfo -> {
                        helper.setImageResource(R.id.iv_sign_default_sf, R.mipmap.ic_see)
                        helper.setText(R.id.tvSubTitle, file.lastModified.date2String())
                        helper.setVisible(R.id.iv_sign_default_sf, true)
                    }
                    is FolderInfo -> {
                        helper.setImageResource(R.id.iv_sign_default_sf, R.mipmap.ic_see)
                        helper.setText(R.id.tvSubTitle, file.lastModified.date2String())
                        helper.setVisible(R.id.iv_sign_default_sf, true)
                    }
                    else -> {
                        // Any other payload, including video, image and app entries, shows only
                        // its last-modified date.
                        helper.setText(R.id.tvSubTitle, file.lastModified.date2String())
                    }
                }
                // With no hint text the plain name is shown. App entries get their name passed
                // through apkAddApk, which is resolved inside ApkInfo's scope by the run block.
                if (item.hintText.isNullOrEmpty()) {
                    if (file is ApkInfo) {
                        helper.setText(R.id.tvTitle, ApkInfo.run { file.displayName.apkAddApk() })
                    } else {
                        helper.setText(R.id.tvTitle, file.displayName)
                    }
                } else {
                    // With hint text the whole name is set through addHintColor, so app entries in
                    // this branch skip apkAddApk.
                    helper.getViewOrNull<TextView>(R.id.tvTitle)?.apply {
                        text = addHintColor(file.displayName, item.hintText!!)
                    }
                }
            }
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.ivIcon -> {
                if (data is DataNode) {
                    // Contacts, apps and images are not opened from the icon; the tap still
                    // reaches the base provider through the super call above.
                    if (data.data is AudioInfo || data.data is DocumentInfo || data.data is VideoInfo || data.data is FolderInfo) {
                        ViewHelper.openIt(context, data.data)
                    }
                }
            }
        }
    }
}
