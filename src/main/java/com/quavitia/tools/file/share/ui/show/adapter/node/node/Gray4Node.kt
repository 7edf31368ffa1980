/*
 * A blank spacer row that always reports selected, so it never blocks a parent's all-selected
 * check.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

// 灰色的空白区域
class Gray4Node : CategoryNode("") {

    override fun getItemType(): Int = NodeLoader.ITEM_GRAY_4_NODE

    override fun isSelect(): Boolean = true
}
