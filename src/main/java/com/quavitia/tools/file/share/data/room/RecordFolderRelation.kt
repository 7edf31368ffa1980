/*
 * Room join entity linking a record to a folder; the composite key stores each pair once.
 */
package com.quavitia.tools.file.share.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "record_folder_relation",
    primaryKeys = ["record_id", "folder_id"]
)
data class RecordFolderRelation(
    @ColumnInfo(name = "record_id")
    val recordId: Long,
    @ColumnInfo(name = "folder_id")
    val folderId: Long,
)
