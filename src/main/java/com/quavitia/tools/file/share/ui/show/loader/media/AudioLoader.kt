/*
 * Reads every audio entry in the device's external MediaStore into AudioInfo objects, one per
 * cursor row. No sort order is passed to the query, so rows arrive in the provider's default
 * order. A row that AudioInfo.create4Cursor cannot convert is logged and skipped, while any other
 * error ends the scan early but keeps the rows already read.
 */
package com.quavitia.tools.file.share.ui.show.loader.media

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.helper.closeQuietly

object AudioLoader {
    @SuppressLint("Recycle")
    public fun getAudioList(context: Context): List<AudioInfo> {
        var result: MutableList<AudioInfo>? = null
        val cursor = context.contentResolver?.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            AudioInfo.PROJECTION, null, null, null
        )

        if (cursor != null) {
            result = mutableListOf()
            try {
                if (cursor.moveToFirst()) {
                    do {
                        val f = try {
                            AudioInfo.create4Cursor(cursor)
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
                // Runs on success and on failure, so the cursor is closed even when the loop
                // throws.
                cursor.closeQuietly()
            }
        }

        // A null cursor leaves result null, so the caller gets an empty list and never null.
        return result ?: mutableListOf()
    }

    private fun createIdMap(): MutableMap<Int, String> {
        return mutableMapOf()
    }

    private fun createNameMap(): MutableMap<Int, String> {
        return mutableMapOf()
    }
}
