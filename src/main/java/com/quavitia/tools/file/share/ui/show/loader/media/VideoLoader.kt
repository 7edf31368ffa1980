/*
 * Loads every video entry in the external MediaStore as VideoInfo objects through companion
 * methods, so callers need no instance. getVideoList only forwards to queryVideos and exposes its
 * mutable result as a read-only List.
 */
package com.quavitia.tools.file.share.ui.show.loader.media

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.closeQuietly

class VideoLoader {
    companion object {
        fun getVideoList(context: Context): List<VideoInfo> {
            return queryVideos(context)
        }

        @SuppressLint("Recycle")
        private fun queryVideos(context: Context): MutableList<VideoInfo> {
            var result: MutableList<VideoInfo>? = null
            // No sort order is passed, so rows come in the provider's default order.
            val cursor = context.contentResolver?.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoInfo.PROJECTION, null, null, null
            )
            if (cursor != null) {
                result = mutableListOf()
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Only this row is lost if conversion throws, and the loop moves on to
                            // the next row.
                            val f = try {
                                VideoInfo.create4Cursor(cursor)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            if (f != null) {
                                result.add(f)
                            }
                        } while (cursor.moveToNext())
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    // Closes the cursor on every path, including when moving between rows throws.
                    cursor.closeQuietly()
                }
            }
            // A null cursor from the query gives an empty list.
            return result ?: mutableListOf()
        }

    }
}
