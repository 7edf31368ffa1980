/*
 * Insert and delete methods shared by the entity DAOs that extend it with their own type.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Delete
import androidx.room.Insert
import com.quavitia.tools.file.share.data.TransferData

interface BaseDao<in T:TransferData> {

    @Delete
    fun delete(vararg info: T): Int

    @Insert
    fun insert(info: T):Long
}
