/*
 * Holds one list row for RecordAdapter: a title with count, an item, or an empty footer, chosen by
 * itemType, whose constants map to row layouts.
 */
package com.quavitia.tools.file.share.ui.record

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.quavitia.tools.file.share.data.TransferData

class RecordData(
    override val itemType: Int = ITEM_TITLE_RECORD,
    val title: String = "",
    var count: Int = 0,
    val data: TransferData? = null,
) : MultiItemEntity {

    companion object {
        const val ITEM_TITLE_RECORD = 0
        const val ITEM_DEFAULT_RECORD = 1
        const val ITEM_VIDEO_RECORD = 2
        const val ITEM_IMAGE_RECORD = 3
        const val ITEM_EMPTY_RECORD = 4
    }
}
