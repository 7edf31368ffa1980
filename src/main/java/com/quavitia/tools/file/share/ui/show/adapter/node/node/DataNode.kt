/*
 * A leaf row wrapping one TransferData item. Its selection is not kept in the node but is read
 * from and written to SelectHelper using the data. Its view type comes from the explicit type if
 * one is given, otherwise from the data, and list diffing compares rows by data.hash.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

class DataNode(
    val data: TransferData,
    val type: Int? = null,
    var hintText: String? = null,
) : BaseNode(), NodeAction {

    private var childNodes: MutableList<BaseNode>? = null

    /**
     * childNodes is never assigned here, so this stays null and the node has no children.
     */
    override val childNode: MutableList<BaseNode>?
        get() = childNodes

    override fun changeSelect(b: Boolean?) {

        // A null argument toggles the current SelectHelper state.
        if (b ?: !isSelect()) {
            SelectHelper.addWaitInfo(data)
        } else {
            SelectHelper.removeWait(data)
        }
    }

    override fun getAnimationData(): Any = data

    override fun getItemType(): Int {
        // Order matters: an image or video MIME type wins over the APK check, so only an ApkInfo
        // that is neither image nor video and has originInstall set maps to the install node.
        return type ?: when {
            data.mimeType.isImage() -> NodeLoader.ITEM_IMAGE_NODE
            data.mimeType.isVideo() -> NodeLoader.ITEM_VIDEO_NODE
            data is ApkInfo && data.originInstall -> NodeLoader.ITEM_INSTALL_APK_NODE
            else -> NodeLoader.ITEM_DEFAULT_NODE
        }
    }

    override fun isContentSame(newItem: Any?): Boolean {
        return newItem is DataNode && isSelect() == newItem.isSelect()
                && data.hash == newItem.data.hash
    }

    override fun isSame(newItem: Any?): Boolean {
        return newItem is DataNode && data.hash == newItem.data.hash
    }

    override fun isSelect() = SelectHelper.isSelect(data)

}
