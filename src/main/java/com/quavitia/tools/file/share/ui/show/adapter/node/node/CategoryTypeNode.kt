/*
 * A category row variant that changes only the item type and carries a click flag and an end
 * margin defaulting to px(12f).
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.helper.px
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

class CategoryTypeNode(
    title: String,
    val canClick: Boolean = true,
    val marginEnd: Float = px(12f)
) :
    CategoryNode(title) {

    override fun getItemType(): Int = NodeLoader.ITEM_CATEGORY_TYPE_NODE

}
