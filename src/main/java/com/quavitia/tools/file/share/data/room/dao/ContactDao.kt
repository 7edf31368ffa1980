/*
 * Room DAO whose one query lists contact rows with status -5, newest-modified first, while insert
 * and delete come from BaseDao.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.quavitia.tools.file.share.data.ContactInfo

@Dao
interface ContactDao : BaseDao<ContactInfo> {

    @Query("SELECT * from contact where status = -5 order by last_modified desc")
    fun loadContact():List<ContactInfo>
}
