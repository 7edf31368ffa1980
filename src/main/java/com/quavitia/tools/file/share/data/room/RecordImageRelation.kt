/*
 * Room join-table row that links a record to an image. The composite key of record_id and image_id
 * lets each pair appear only once.
 */
package com.quavitia.tools.file.share.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "record_image_relation", primaryKeys = ["record_id", "image_id"])
data class RecordImageRelation(
    @ColumnInfo(name = "record_id")
    val recordId: Long,
    @ColumnInfo(name = "image_id")
    val imageId: Long
) {
    override fun toString(): String {
        return "RecordImageRelation(recordId=$recordId, imageId=$imageId)"
    }
}
