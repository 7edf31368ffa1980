/*
 * A category row that starts collapsed and, unless origin is 1, offers its first child as
 * animation data.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

// 可展开/收缩的节点
class ExpandNode(title: String, var origin: Int = 0) :
    CategoryNode(title) {

    init {
        isExpanded = false
    }

    override fun getItemType(): Int = NodeLoader.ITEM_EXPAND_NODE

    override fun getAnimationData(): Any? {
        return if (origin == 1) {
            null
        } else {
            try {
                // first() throws on an empty child list, and that case yields null.
                childNode.first()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
