/*
 * Reads image entries from the external MediaStore into ImageInfo objects, newest first, because
 * the query sorts by DATE_MODIFIED in descending order.
 */
package com.quavitia.tools.file.share.ui.show.loader.media

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.helper.closeQuietly

object ImageLoader {
    @SuppressLint("Recycle")
    public fun getImageList(context: Context): List<ImageInfo> {
        var result: MutableList<ImageInfo>? = null
        val cursor = context.contentResolver?.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ImageInfo.PROJECTION_IMAGE, null, null, "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        )

        if (cursor != null) {
            result = mutableListOf()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A bad row is logged and dropped here, so one malformed entry does not
                        // stop the loop.
                        val f = try {
                            ImageInfo.create4Cursor(cursor)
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
                // An error from moving the cursor ends the scan, but the images already added are
                // still returned.
                e.printStackTrace()
            } finally {
                cursor.closeQuietly()
            }
        }

        // When the query returns a null cursor, the result is an empty list.
        return result ?: mutableListOf()
    }
}
