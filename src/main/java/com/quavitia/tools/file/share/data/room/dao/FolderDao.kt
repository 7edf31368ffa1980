/*
 * Room DAO listing folder rows with status -5: all of them, only level-0 ones, or those whose
 * folder_id is in the given list. The first two are ordered newest-modified first.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.quavitia.tools.file.share.data.FolderInfo

@Dao
interface FolderDao : BaseDao<FolderInfo> {

    @Query("SELECT * from folder where level = 0 and status = -5 order by last_modified desc")
    fun query4Send():List<FolderInfo>

    @Query("SELECT * from folder where status = -5 and folder_id in (:ids)")
    fun query4FolderId(ids:List<Int>):List<FolderInfo>

    @Query("SELECT * from folder where status = -5  order by last_modified desc")
    fun queryAll():List<FolderInfo>

}
