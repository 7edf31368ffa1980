/*
 * Keeps two folders under the app cache. Received thumbnails are saved under fresh temporary
 * names. APK icons are stored by package name, so isExistsIconApp can tell that one is already on
 * disk. clear empties only the thumbnail folder.
 */
package com.quavitia.tools.file.share.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import java.io.File

/**
 * The app's own cache of small pictures: thumbnails received with transfer headers, and the icons
 * of APKs, one file per package name.
 */
object ThumbnailHelper {

    /**
     * mkdirs runs on every call, so the folder comes back if the cache was emptied.
     */
    private fun thumbnailDir(ctx: Context): File = File(ctx.cacheDir, "thumbnail").apply { mkdirs() }

    private fun iconDir(ctx: Context): File = File(ctx.cacheDir, "icon").apply { mkdirs() }

    fun getIconThumbnail(ctx: Context, packageName: String): File? {
        // An empty package name has no icon file. Otherwise the file is returned whether or not it
        // exists yet.
        if (packageName.isEmpty()) return null
        return File(iconDir(ctx), "$packageName.png")
    }

    fun isExistsIconApp(ctx: Context, packageName: String): Boolean {
        return getIconThumbnail(ctx, packageName)?.exists() == true
    }

    /**
     * Writes the icon as a PNG; returns the file's path, or null when there is no icon or the write
     * fails.
     */
    fun saveIconThumbnail(ctx: Context, drawable: Drawable?, packageName: String): String? {
        val icon = drawable ?: return null
        val file = getIconThumbnail(ctx, packageName) ?: return null
        return try {
            // Any drawable is drawn at 96 by 96 pixels, and PNG ignores the quality value. A
            // failed write deletes the partial file, so it is not taken for an existing icon.
            val bitmap = icon.toBitmap(96, 96)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            null
        }
    }

    /**
     * Stores the bytes in a new file; returns its path, or null when the write fails.
     */
    fun saveThumbnail(ctx: Context, bytes: ByteArray): String? {
        return try {
            // createTempFile adds a random part to the name, so saves never overwrite each other.
            // The .jpg ending is used whatever the bytes hold.
            val file = File.createTempFile("thumb_", ".jpg", thumbnailDir(ctx))
            file.writeBytes(bytes)
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun delete(path: String): Boolean {
        val file = File(path)
        // A file that is already gone counts as deleted.
        return !file.exists() || file.delete()
    }

    /**
     * Removes every received thumbnail; cached APK icons are kept.
     */
    fun clear(ctx: Context) {
        thumbnailDir(ctx).listFiles()?.forEach { it.delete() }
    }
}
