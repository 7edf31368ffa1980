package com.quavitia.tools.file.share.ui.record

import androidx.recyclerview.widget.GridLayoutManager

class RecordSpanSizeLookup(private val adapter: RecordAdapter) :
    GridLayoutManager.SpanSizeLookup() {
    /**
     * This assumes a grid of four spans, and every item must be a RecordData.
     */
    override fun getSpanSize(position: Int): Int {
        // item type 3 takes one of four columns, every other type the full row
        return if ((adapter.data[position] as RecordData).itemType == RecordData.ITEM_IMAGE_RECORD) 1
        else 4
    }
}
