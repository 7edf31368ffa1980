/*
 * Creates, sizes and removes the MediaStore rows behind files the app writes. The second insert
 * makes the row for an empty file and returns it as a DocumentInfo whose uris point at that row.
 * updateSize is called once the bytes are written, since the row starts at size 0. delete takes
 * items off storage together with their thumbnails.
 */
package com.quavitia.tools.file.share.helper

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.util.log.logV
import java.io.File

/**
 * MediaStore rows for the files the app writes: where a received item goes, new empty files made
 * by the FTP server, their size, and deleting them again.
 */
object MediaStoreHelper {

    /**
     * Picks where a received item is saved and creates its row; on success data.fileUri,
     * mediaUri, mediaId, displayName and path point at it.
     */
    fun insert(ctx: Context, data: TransferData) {
        DocumentSaveHelper.getSavePath(ctx, data)
    }

    /**
     * Media types go to their typed collection so the row is listed among images, videos or audio,
     * and every other type goes to the Files collection.
     */
    private fun collection(mimeType: String): Uri = when {
        mimeType.isAudio() -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        mimeType.isVideo() -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        mimeType.isImage() -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Files.getContentUri("external")
    }

    /**
     * Creates an empty file named displayName in the folder at path (an absolute storage path such
     * as "/storage/emulated/0/Download"). Returns the new item, or null when the row can't be made.
     */
    fun insert(ctx: Context?, mimeType: String, displayName: String, path: String): TransferData? {
        val context = ctx ?: return null
        val root = Environment.getExternalStorageDirectory().absolutePath
        val folder = path.trimEnd('/')
        val filePath = "$folder/$displayName"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (buildQ()) {
                // Example: with root /storage/emulated/0 and path /storage/emulated/0/Download/,
                // folder is /storage/emulated/0/Download and RELATIVE_PATH becomes "Download/". A
                // folder equal to root gives an empty relative path.
                val relative = folder.removePrefix(root).trim('/')
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (relative.isEmpty()) "" else "$relative/")
            } else {
                // When buildQ() is false, the row is placed by its absolute file path instead.
                put(MediaStore.MediaColumns.DATA, filePath)
            }
        }
        val uri = try {
            context.contentResolver.insert(collection(mimeType), values)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: try {
            if (buildQ()) context.contentResolver.insert(MediaStore.Files.getContentUri("external"), values) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        logV("MediaStoreHelper insert $uri $filePath")
        // Size starts at 0 because the file is empty. mediaId is the uri's trailing number, and
        // fileUri and mediaUri both name the same row.
        return DocumentInfo(mimeType, displayName, 0, filePath).apply {
            mediaId = ContentUris.parseId(uri)
            fileUri = uri
            mediaUri = uri
        }
    }

    fun updateSize(ctx: Context?, uri: Uri, size: Long): Boolean {
        val context = ctx ?: return false
        return try {
            // True only if at least one row took the new size; a null context or any provider
            // error gives false.
            context.contentResolver.update(uri, ContentValues().apply {
                put(MediaStore.MediaColumns.SIZE, size)
            }, null, null) > 0
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Deletes the file an item was saved to: a content uri through its provider, a file uri or an
     * absolute path on disk. Returns whether something was deleted.
     */
    fun deleteMedia(ctx: Context, data: TransferData): Boolean {
        val uri = data.fileUri
        return try {
            when {
                // The first matching case wins. An absolute path is removed only when it is a
                // regular file, so a directory is left alone. A relative or empty path, or a file
                // uri without a path, gives false.
                uri != null && uri.scheme == ContentResolver.SCHEME_CONTENT ->
                    ctx.contentResolver.delete(uri, null, null) > 0
                uri != null && uri.scheme == ContentResolver.SCHEME_FILE ->
                    uri.path?.let { File(it).delete() } ?: false
                data.path.startsWith("/") -> File(data.path).let { it.isFile && it.delete() }
                else -> false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun delete(ctx: Context, vararg data: TransferData) {
        data.forEach {
            // The thumbnail is deleted whether or not the file was, and both results are dropped.
            deleteMedia(ctx, it)
            it.deleteThumbnail()
        }
    }
}
