/*
 * Room join entity linking a record to a document; the composite key stores each pair only once.
 */
package com.quavitia.tools.file.share.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "record_document_relation",
    primaryKeys = ["record_id", "document_id"]
)
data class RecordDocumentRelation(
    @ColumnInfo(name = "record_id")
    val recordId: Long,
    @ColumnInfo(name = "document_id")
    val documentId: Long,
)
