/*
 * Room DAO for document rows that declares its own insert and delete rather than extending
 * BaseDao.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.quavitia.tools.file.share.data.DocumentInfo

@Dao
interface DocumentDao {
    @Insert
    fun insertDocument(document: DocumentInfo):Long

    /**
     * Has no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    @Query("SELECT * from document where status = -5 and origin in (1,4)")
    fun loadDocument():List<DocumentInfo>

    @Delete
    fun deleteDocument(vararg documents: DocumentInfo):Int

    /**
     * True when any document row, whatever its status or origin, matches exactly on all three of
     * MIME type, display name and size.
     */
    @Query("""select EXISTS (SELECT * from document 
        where mime_type = :mimeType 
            and display_name = :displayName 
            and size = :size 
        limit 1)""")
    fun findDocument(mimeType: String, displayName: String, size: Long):Boolean
}
