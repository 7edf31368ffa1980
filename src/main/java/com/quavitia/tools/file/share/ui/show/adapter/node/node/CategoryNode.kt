/*
 * A group row whose selection state is derived entirely from its children rather than stored. It
 * counts as selected only when every NodeAction child is selected, and toggling it pushes one
 * target state down to those children. Children that are not NodeAction count as selected and are
 * never changed.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

open class CategoryNode(
    val title: String
) : BaseExpandNode(), NodeAction {

    var tempCount: Int? = null

    override val childNode: MutableList<BaseNode> = ArrayList()

    override fun changeSelect(b: Boolean?) {
        // A null argument toggles: if all children are selected, setTo is false and each selected
        // child gets deselected.
        val setTo = b ?: !isSelect()
        childNode.forEach {
            if (it is NodeAction) {
                if (it.isSelect() != setTo) {
                    it.changeSelect(setTo)
                }
            }
        }
    }

    fun getCount() = tempCount ?: childNode.size

    override fun isContentSame(newItem: Any?): Boolean {
        return newItem is CategoryNode && newItem::class.java == this::class.java
                && isSelect() == newItem.isSelect()
                && isExpanded == newItem.isExpanded
                && title == newItem.title
                && childNode == newItem.childNode
    }

    override fun isSame(newItem: Any?): Boolean {
        return this == newItem
    }

    override fun isSelect(): Boolean {
        // An empty group reports selected, because all() is true on an empty list.
        return childNode.all { (it as? NodeAction)?.isSelect() ?: true }
    }

    override fun getAnimationData(): Any? = null

    override fun getItemType(): Int = NodeLoader.ITEM_CATEGORY_NODE
}
