/*
 * A Room "record" row holding when a transfer happened and an action code, with the User's fields
 * embedded as columns of the same table.
 */
package com.quavitia.tools.file.share.data

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "record")
class Record(
    @ColumnInfo(name = "transfer_date") val transferDate: Long,
    val action: Int,
    @Embedded var user: User = User(""),
) {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "record_id")
    var recordId: Int = 0
}

/**
 * transferDate is stored in whole seconds, and recordId stays 0 so that Room assigns it on insert.
 */
fun createRecord(action: Int, user: User) = Record(
    System.currentTimeMillis() / 1000,
    action = action,
    user = user
)
