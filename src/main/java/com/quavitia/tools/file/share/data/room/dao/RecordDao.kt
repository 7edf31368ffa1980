/*
 * Room DAO for transfer records. It inserts a record and streams every record with its related
 * rows as LiveData, newest transfer_date first. It also deletes a record together with each image,
 * video, audio, APK, folder, document and contact row that carries its record_id.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.data.RecordWithAll

@Dao
interface RecordDao {

    @Insert
    fun insertRecord(record: Record): Long

    /**
     * The transaction keeps the record rows and their related rows read in one consistent pass.
     */
    @Transaction
    @Query("SELECT * from record ORDER BY transfer_date DESC")
    fun loadAllRecord(): LiveData<List<RecordWithAll>>

    /**
     * Runs as one transaction, so if any step throws, none of the deletes are kept. Child rows are
     * cleared first and the record row itself goes last.
     */
    @Transaction
    fun deleteRecord(record: Record) {
        deleteImageRecord(record.recordId);
        deleteVideoRecord(record.recordId);
        deleteAudioRecord(record.recordId);
        deleteApkRecord(record.recordId);
        deleteFolderRecord(record.recordId);
        deleteDocumentRecord(record.recordId);
        deleteContactRecord(record.recordId);
        deleteRecord(record.recordId);
    }

    @Query("DELETE from image where record_id = :recordId")
    fun deleteImageRecord(recordId: Int)

    @Query("DELETE from video where record_id = :recordId")
    fun deleteVideoRecord(recordId: Int)

    @Query("DELETE FROM apk WHERE record_id = :recordId")
    fun deleteApkRecord(recordId: Int)

    @Query("DELETE FROM audio WHERE record_id = :recordId")
    fun deleteAudioRecord(recordId: Int)

    @Query("DELETE FROM folder WHERE record_id = :recordId")
    fun deleteFolderRecord(recordId: Int)

    @Query("DELETE FROM document WHERE record_id = :recordId")
    fun deleteDocumentRecord(recordId: Int)

    @Query("DELETE FROM contact WHERE record_id = :recordId")
    fun deleteContactRecord(recordId: Int)

    @Query("DELETE  from record where record_id = :recordId")
    fun deleteRecord(recordId: Int):Int

    @Query("SELECT EXISTS(SELECT 1 from record where record_id = :recordId LIMIT 1)")
    fun isHas(recordId: Int):Boolean
}
