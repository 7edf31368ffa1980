/*
 * The contract the adapter's rows implement for selection, view type, animation data and diff
 * comparison.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

interface NodeAction {

    fun changeSelect(b: Boolean? = null)

    fun getAnimationData(): Any?

    fun getItemType(): Int

    fun isSelect(): Boolean

    fun isContentSame(newItem: Any?): Boolean = false

    fun isSame(newItem: Any?): Boolean = false

}
