/*
 * Room DAO that reads APK rows whose status is -5, both as a one-shot list and as observable
 * LiveData.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.quavitia.tools.file.share.data.ApkInfo

@Dao
interface ApkDao : BaseDao<ApkInfo> {
    @Query("SELECT * from apk where status = -5 ")
    fun query():List<ApkInfo>

    @Query("SELECT * from apk where status = -5 ")
    fun query1():LiveData<List<ApkInfo>>
}
