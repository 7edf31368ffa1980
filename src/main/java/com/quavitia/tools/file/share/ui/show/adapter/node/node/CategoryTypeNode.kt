package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.helper.px

class CategoryTypeNode(
    title: String,
    val canClick: Boolean = true,
    val marginEnd: Float = px(12f)
) :
    CategoryNode(title) {

    /**
     * Selection and comparison follow CategoryNode; only the item type differs.
     */
    override fun getItemType(): Int = 8

}
