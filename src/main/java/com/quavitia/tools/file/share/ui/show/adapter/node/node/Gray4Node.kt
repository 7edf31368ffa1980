package com.quavitia.tools.file.share.ui.show.adapter.node.node

// 灰色的空白区域
class Gray4Node : CategoryNode("") {

    override fun getItemType(): Int = 9

    /**
     * Always selected so it never blocks the parent's all-children check.
     */
    override fun isSelect(): Boolean = true
}
