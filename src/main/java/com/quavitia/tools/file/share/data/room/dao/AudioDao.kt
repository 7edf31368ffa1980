/*
 * Room DAO for audio rows: one query returns all of them, the other only those with status -5,
 * both newest-modified first.
 */
package com.quavitia.tools.file.share.data.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.quavitia.tools.file.share.data.AudioInfo

@Dao
interface AudioDao:BaseDao<AudioInfo> {
    @Query("SELECT * from audio order by last_modified desc")
    fun loadAudio():List<AudioInfo>

    @Query("SELECT * from audio where status = -5 order by last_modified desc")
    fun loadAudioReceive():List<AudioInfo>
}
