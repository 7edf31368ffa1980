package com.quavitia.tools.file.share.data.room

class Tree(val hash: Long, var count: Int = 0) {
    var list: MutableList<Tree>? = null
    var node: MutableList<Long>? = null

    /**
     * [node], created as an empty list first if it is still null.
     */
    val nodeListOrC: MutableList<Long>
        get() {
            // Reading this property assigns node, so later direct reads of node see the list
            // rather than null.
            if (node == null) {
                node = ArrayList()
            }
            return node!!
        }
}
