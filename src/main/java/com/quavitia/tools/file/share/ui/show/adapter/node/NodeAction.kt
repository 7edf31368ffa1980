/*
 * Casts a tree node to a given TransferData subtype when it is a DataNode holding that type, and
 * returns null otherwise.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node

import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode

inline fun <reified T : TransferData> BaseNode.change(): T? {
    return if (this is DataNode && this.data is T) {
        this.data as T
    } else {
        null
    }
}
