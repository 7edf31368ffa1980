/*
 * A category row for one Record, titled with the record's user name and given the record item
 * type.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node.node

import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeLoader

class RecordNode(
    val record: Record
) : CategoryNode(record.user.name) {

    override fun getItemType(): Int = NodeLoader.ITEM_RECORD_NODE
}
