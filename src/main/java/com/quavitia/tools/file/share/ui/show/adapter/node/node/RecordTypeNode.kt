/*
 * A category row carrying an icon value alongside its title, with its own item type.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

class RecordTypeNode(
    title: String,
    val icon: Int,
) :
    CategoryNode(title) {

    override fun getItemType(): Int = NodeLoader.ITEM_RECORD_TYPE_NODE

}
