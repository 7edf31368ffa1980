package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.chad.library.adapter.base.entity.node.BaseNode

// 正在加载动画 Node
class LoadingNode :
    BaseNode(), NodeAction {

    override fun getAnimationData() {
    }

    /**
     * Returns a fresh empty list on each read, so added children are lost.
     */
    override val childNode: MutableList<BaseNode>?
        get() = mutableListOf()

    override fun changeSelect(b: Boolean?) {
    }

    override fun getItemType(): Int = 7

    override fun isSelect() = true

}
