/*
 * Room DAO listing image rows with status -5, newest-modified first, either all of them or only
 * those whose media_id is among the vararg ids.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.quavitia.tools.file.share.data.ImageInfo

@Dao
interface ImageDao : BaseDao<ImageInfo> {

    @Query("SELECT * from image where status = -5 and media_id in (:ids) order by last_modified desc")
    fun query(vararg ids:Int):List<ImageInfo>

    @Query("SELECT * from image where status = -5  order by last_modified desc")
    fun query():List<ImageInfo>


}
