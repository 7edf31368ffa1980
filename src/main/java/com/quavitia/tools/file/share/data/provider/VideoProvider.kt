/*
 * Turns rows of a MediaStore video query into VideoInfo records for the folder-based provider. The
 * base class queries with getProjection and passes each row to change. change calls create4Cursor,
 * which reads the common columns and hands off to buildVideoInfo for the id-derived fields and the
 * duration. One shared instance lives in the companion object.
 */
package com.quavitia.tools.file.share.data.provider

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.folder.FolderFileProvider

class VideoProvider : FolderFileProvider<VideoInfo>() {


    private fun buildVideoInfo(cursor: Cursor, mimeType: String, displayName: String, size: Long, relativePath: String): VideoInfo {
        return VideoInfo(mimeType, displayName, size, relativePath).apply {
            // The row's _ID becomes mediaId, and the hash and both URIs below are derived from it,
            // so it must be set first.
            mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            // flag bit combined with the media id to form the hash
            hash = 0x4000000000000L or mediaId
            // fileUri and mediaUri end up as the same content URI; for example, id 42 gives the
            // external video content URI with /42 appended.
            fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId)
            mediaUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId)
            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
        }
    }

    override fun getProjection(): Array<String> {
        return PROJECTION
    }

    /**
     * The uri argument is not used, and a VideoInfo is returned for every row.
     */
    override fun change(c: Cursor, uri: Uri?): VideoInfo? {
        return create4Cursor(c)
    }

    fun create4Cursor(it: Cursor): VideoInfo {
        val mimeType = it.getString(it.getColumnIndex(MediaStore.Video.Media.MIME_TYPE))
        val displayName = it.getString(it.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
        val size = it.getLong(it.getColumnIndex(MediaStore.Video.Media.SIZE))
        // From Q on the path comes from RELATIVE_PATH; before that it comes from the DATA column,
        // which holds the full file path instead.
        val folderPath =
            if (buildQ()) {
                it.getString(
                    it.getColumnIndex(
                        MediaStore.Video.Media.RELATIVE_PATH
                    )
                )
            } else {
                it.getString(
                    it.getColumnIndex(
                        MediaStore.Video.Media.DATA
                    )
                )
            }

        return buildVideoInfo(it, mimeType, displayName, size, folderPath)
    }

    companion object {
        @RequiresApi(Build.VERSION_CODES.Q)
        val PROJECTION = TransferData.PROJECTION_MEDIA_BASE.toMutableList().apply {
            add(MediaStore.Video.VideoColumns.DURATION)
        }.toTypedArray()


        val instance = VideoProvider()
    }

}
