/*
 * Builds rows for the Room "image" table from a media-store cursor or from JSON. The one-argument
 * create4Cursor reads the raw columns and tolerates a missing display name. It hands these to the
 * overload, which adds the id, hash, modified time and URIs. The cursor must carry the image base
 * projection.
 */
package com.quavitia.tools.file.share.data

import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.quavitia.tools.file.share.helper.buildQ
import org.json.JSONObject

@Entity(tableName = "image", inheritSuperIndices = true)
class ImageInfo(
    mimeType: String, displayName: String, size: Long,
    path: String, hash: Long = 0
) : TransferData(mimeType, displayName, size, path, hash) {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "image_id")
    var imageId: Long = 0

    companion object {
        val PROJECTION_IMAGE =
            TransferData.PROJECTION_MEDIA_BASE.toTypedArray()

        fun create4Cursor(cursor: Cursor): ImageInfo {
            val mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
            // A failing read, such as a missing column, leaves the name null for the fallback in
            // the overload.
            val displayName = try {
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
            // This is the full DATA path before Q and RELATIVE_PATH from Q on.
            val path = cursor.getString(
                cursor.getColumnIndex(if (buildQ()) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA)
            )
            return create4Cursor(cursor, mimeType, displayName, size, path)
        }

        fun create4Cursor(
            cursor: Cursor,
            mimeType: String,
            displayName: String?,
            size: Long,
            path: String
        ): ImageInfo = ImageInfo(
            mimeType,
            displayName ?: "unknown",
            size,
            path
        ).also {
            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
            // Bit 49 tags image hashes; id 7 gives 562949953421319.
            it.hash = id or (1L shl 49)
            it.lastModified =
                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED))
            it.mediaId = id
            it.fileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            it.mediaUri =
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

            // Only before Q, when path is the full DATA path, is the name rebuilt from it:
            // "/sdcard/DCIM/a.jpg" gives "a.jpg". From Q on it stays "unknown".
            if (displayName == null && !buildQ())
                it.displayName = try {
                    path.split("/").last()
                } catch (e: Exception) {
                    "unknown"
                }
        }

        /**
         * As in DocumentInfo.create4Json, only the five constructor fields are read, and a missing
         * key throws JSONException.
         */
        fun create4Json(json: JSONObject): ImageInfo = ImageInfo(
            mimeType = json.getString("mimeType"),
            displayName = json.getString("displayName"),
            size = json.getLong("size"),
            path = json.getString("path"),
            hash = json.getLong("hash")
        )
    }
}
