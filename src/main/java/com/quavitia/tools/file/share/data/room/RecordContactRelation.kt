/*
 * Room join entity linking a record to a contact; the composite key stores each pair only once.
 */
package com.quavitia.tools.file.share.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "record_contact_relation",
    primaryKeys = ["record_id", "contact_id"]
)
data class RecordContactRelation(
    @ColumnInfo(name = "record_id")
    val recordId: Long,
    @ColumnInfo(name = "contact_id")
    val contactId: Long,
)
