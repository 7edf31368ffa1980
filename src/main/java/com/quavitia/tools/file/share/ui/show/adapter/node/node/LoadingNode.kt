/*
 * A loading placeholder row with no selection behaviour: it is always selected, ignores
 * changeSelect and has no animation data.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

// 正在加载动画 Node
class LoadingNode :
    BaseNode(), NodeAction {

    override fun getAnimationData() {
    }

    /**
     * A new empty list is returned on every read, so anything added to it is lost.
     */
    override val childNode: MutableList<BaseNode>?
        get() = mutableListOf()

    override fun changeSelect(b: Boolean?) {
    }

    override fun getItemType(): Int = NodeLoader.ITEM_LOADING_NODE

    override fun isSelect() = true

}
