/*
 * Marks a CategoryNode as a contact section header through the item type it reports.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode

class ContactTypeNode(title: String) : CategoryNode(title) {
    override fun getItemType(): Int = NodeLoader.ITEM_Contact_TYPE_NODE
}
