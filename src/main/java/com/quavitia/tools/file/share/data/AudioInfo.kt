/*
 * Models an audio file as a transfer item that Room stores in the "audio" table, adding album,
 * artist and duration to the TransferData fields. create4Cursor reads a MediaStore audio row, so
 * the query should use PROJECTION, and it tags the hash with a fixed high bit OR-ed with the media
 * id. create4Json rebuilds an item from the JSON written by toJson. For thumbnails, the album art
 * URI is tried first, and the parent implementation is used when there is no album or loading
 * fails.
 */
package com.quavitia.tools.file.share.data

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.core.net.toUri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bumptech.glide.Glide
import com.quavitia.tools.file.share.helper.buildQ
import org.json.JSONObject
import java.io.ByteArrayOutputStream

@Entity(
    tableName = "audio",
    inheritSuperIndices = true
)
class AudioInfo constructor(
    mimeType: String,
    displayName: String,
    size: Long,
    path: String,
) : TransferData(mimeType, displayName, size, path) {

    @ColumnInfo(name = "audio_id")
    @PrimaryKey(autoGenerate = true)
    var audioId: Long = 0
    /**
     * albumId is 0 or below when there is no usable album art; showThumbnail sets it to -1 after a
     * failed load, so both thumbnail paths skip the album art afterwards.
     */
    var albumName = ""
    var artist = ""
    var duration = 0
    var albumId = 0

    /**
     * Returns the album art as JPEG bytes at 64×64 pixels; Glide's blocking get() must not be
     * called on the main thread, so callers need a background thread.
     */
    override fun getThumbnail(ctx: Application): ByteArray? {
        if (albumId > 0) {
            val albumArtUri = "content://media/external/audio/albumart".toUri()
            val uri = ContentUris.withAppendedId(
                albumArtUri,
                albumId.toLong()
            )
            var bitmap: Bitmap? = null
            bitmap = try {
                Glide.with(ctx)
                    .asBitmap()
                    .load(uri)
                    .submit(64, 64)
                    .get()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (bitmap != null) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                return byteArrayOutputStream.toByteArray()
            }
        }
        // Reached when there is no album or when the bitmap could not be loaded.
        return super.getThumbnail(ctx)
    }

    /**
     * Adds the audio metadata columns to the parent's values; marked for API 29 and up, like the
     * projection.
     */
    @RequiresApi(29)
    override fun getContentValues(): ContentValues {
        return super.getContentValues().apply {
            buildQ()
            put(MediaStore.Audio.Media.DURATION, duration)
            put(MediaStore.Audio.Media.ALBUM, albumName)
            put(MediaStore.Audio.Media.ARTIST, artist)
        }

    }

    /**
     * Glide loads the image asynchronously here, so only errors thrown while the request is set up
     * reach the catch; later load failures do not reset albumId.
     */
    override fun showThumbnail(iv: ImageView) {
        if (albumId > 0) {
            try {
                val albumArtUri = "content://media/external/audio/albumart".toUri()
                val uri = ContentUris.withAppendedId(
                    albumArtUri,
                    albumId.toLong()
                )
                Glide.with(iv).load(uri).into(iv)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                //这个专辑已经找不到对应的封面图了
                albumId = -1
            }
        }
        super.showThumbnail(iv)
    }

    /**
     * Writes the keys that create4Json reads back; the parent supplies mimeType, displayName,
     * size, path and hash.
     */
    override fun toJson(): JSONObject {
        return super.toJson().apply {
            put("duration", duration)
            put("albumName", albumName)
            put("artist", artist)
        }
    }

    companion object {

        /**
         * Base media columns plus the four audio columns that createFromCursor reads.
         */
        @RequiresApi(29)
        private val PROJECTION_AUDIO = PROJECTION_MEDIA_BASE.toMutableList().apply {
            buildQ()
            add(MediaStore.Audio.Media.DURATION)
            add(MediaStore.Audio.Media.ALBUM)
            add(MediaStore.Audio.Media.ALBUM_ID)
            add(MediaStore.Audio.Media.ARTIST)
        }.toTypedArray()

        val PROJECTION: Array<String>
            get() = PROJECTION_AUDIO

        /**
         * Only DURATION is checked for presence; ALBUM_ID, _ID and DATE_MODIFIED are read
         * directly, so a cursor missing them fails here.
         */
        private fun createFromCursor(
            cursor: Cursor,
            mimeType: String,
            displayName: String, size: Long,
            path: String
        ): AudioInfo {
            val audioInfo = AudioInfo(mimeType, displayName, size, path)
            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
            audioInfo.lastModified =
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))
            audioInfo.albumName = try {
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: ""
            audioInfo.albumId =
                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
            audioInfo.artist =
                try {
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            audioInfo.mediaId = id
            val uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                id
            )
            audioInfo.let {
                it.fileUri = uri
                it.mediaUri = it.fileUri
            }
            // Example: media id 42 gives hash 0x1_0000_0000_002A, which keeps audio hashes apart
            // from the APK tags.
            audioInfo.hash = 0x1_0000_0000_0000L or id
            cursor.getColumnIndex(MediaStore.Audio.Media.DURATION).run {
                if (this != -1) {
                    audioInfo.duration = cursor.getInt(this)
                }
            }
            return audioInfo
        }

        /**
         * The path holds RELATIVE_PATH, the folder only, from Q on, and the full file path before
         * Q.
         */
        fun create4Cursor(it: Cursor): AudioInfo {
            val mimeType = it.getString(it.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE))
            val displayName =
                try {
                    it.getString(it.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                } catch (e: Exception) {
                    e.printStackTrace()
                    "发生错误:${e.message}"
                    ""
                }
            val size = it.getLong(it.getColumnIndex(MediaStore.Audio.Media.SIZE))
            val path =
                it.getString(
                    it.getColumnIndex(
                        if (buildQ()) {
                            MediaStore.Audio.Media.RELATIVE_PATH
                        } else {
                            MediaStore.Video.Media.DATA
                        }
                    )
                )
            return createFromCursor(it, mimeType, displayName, size, path)
        }

        /**
         * Every key must be present, as the getters throw JSONException otherwise; fileUri and
         * mediaUri are not restored.
         */
        fun create4Json(json: JSONObject): AudioInfo {
            return AudioInfo(
                json.getString("mimeType"),
                json.getString("displayName"),
                json.getLong("size"),
                json.getString("path")
            ).apply {
                artist = json.getString("artist")
                albumName = json.getString("albumName")
                duration = json.getInt("duration")
                hash = json.getLong("hash")
            }
        }
    }
}
