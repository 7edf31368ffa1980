/*
 * Small file facts for the transfer screens, each a one-line check or a forward to another helper
 * of this package.
 */
package com.quavitia.tools.file.share.helper

import android.os.Build

/**
 * File facts the transfer screens ask for: a size for display, whether shared storage is scoped,
 * and whether a type lives in a MediaStore media collection.
 */
object FileHelper {

    fun formatSize(size: Long): String = byteToMB(size)

    /**
     * From Android 10 apps reach shared files through MediaStore rather than by path.
     */
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isMediaType(mimeType: String?): Boolean {
        // A null MIME type is never media; otherwise only image, video and audio types count.
        val type = mimeType ?: return false
        return type.isImage() || type.isVideo() || type.isAudio()
    }
}
