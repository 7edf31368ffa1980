/*
 * Room DAO interface with a single no-argument, no-result method named load.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao

@Dao
interface TemporaryDao {
    fun load()
}
