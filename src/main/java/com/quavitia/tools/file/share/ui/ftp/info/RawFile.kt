/*
 * Wraps a java.io.File as an FtpFile node. A directory's children are read from disk once into a
 * map keyed by absolute path. findFile and listFiles then reuse that map until notifyMedia clears
 * it, so they do not see changes made elsewhere until then. Files and directories created here
 * become new RawFile objects with this node as parent, but they are not added to the cache.
 */
package com.quavitia.tools.file.share.ui.ftp.info

import android.net.Uri
import android.webkit.MimeTypeMap
import com.quavitia.tools.file.share.ui.ftp.helper.Util
import java.io.File
import java.io.IOException

class RawFile(var mFile: File, parent: FtpFile?) : FtpFile(parent) {

    /**
     * 0 means not loaded, 1 means loading and 2 means loaded. Only 0 starts a scan, and only
     * notifyMedia sets it back to 0.
     */
    private var loadState = 0

    // Keyed by absolute file path
    private val children = HashMap<String, FtpFile>()

    private fun loadChildren() {
        if (loadState == 0) {
            loadState = 1
            val files = mFile.listFiles()
            // listFiles gives null for a non-directory or on an I/O error, which leaves the cache
            // empty until the next reset.
            if (files != null) {
                for (file in files) {
                    if (file != null) {
                        children[file.absolutePath] = RawFile(file, this)
                    }
                }
            }
            loadState = 2
        }
    }

    override fun getUri(): Uri {
        return Uri.fromFile(mFile)
    }

    override fun getName(): String? {
        return mFile.name
    }

    override fun getType(): String? {
        return if (isDirectory()) null else mimeTypeOf(mFile.name)
    }

    override fun isDirectory(): Boolean {
        return mFile.isDirectory
    }

    override fun isFile(): Boolean {
        return mFile.isFile
    }

    override fun lastModified(): Long {
        return mFile.lastModified()
    }

    override fun length(): Long {
        return mFile.length()
    }


    override fun setLength(length: Long) {}

    override fun canRead(): Boolean {
        return mFile.canRead()
    }

    override fun findFile(displayName: String): FtpFile? {
        loadChildren()
        // Builds the same absolute-path key the cache uses, so "a.txt" under /sdcard looks up
        // "/sdcard/a.txt". The match is exact, with no case folding.
        return children[File(mFile, displayName).absolutePath]
    }

    override fun listFiles(): Array<FtpFile>? {
        // Null marks a regular file. A path that does not exist is not a file, so it gets an empty
        // array instead.
        if (isFile()) return null
        loadChildren()
        return children.values.toTypedArray()
    }

    override fun createDirectory(displayName: String): FtpFile? {
        val file = File(mFile, displayName)
        // An existing name gives null, not the existing entry.
        if (file.exists()) return null
        return if (file.mkdir()) RawFile(file, this) else null
    }

    override fun createFile(mimeType: String, displayName: String): FtpFile? {
        val extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // With mimeType "image/png" and displayName "photo", the file is "photo.png". An unknown
        // type keeps the name as given. createNewFile returns false for an existing name, which
        // gives null.
        val fileName =
            if (extensionFromMimeType != null) "$displayName.$extensionFromMimeType" else displayName
        val file = File(mFile, fileName)
        return try {
            if (file.createNewFile()) RawFile(file, this) else null
        } catch (e: IOException) {
            "Failed to createFile: $e"
            null
        }
    }

    override fun renameTo(displayName: String): Boolean {
        return false
    }

    override fun exists(): Boolean {
        return mFile.exists()
    }

    override fun delete(): Boolean {
        // Util.deletedFileNotify gets the removed path only when the delete succeeds.
        if (mFile.delete()) {
            Util.deletedFileNotify(mFile.path)
            return true
        }
        return false
    }

    override fun notifyMedia() {
        Util.newFileNotify(mFile.path)
        // Clearing the cache makes the next findFile or listFiles rescan the directory.
        loadState = 0
        children.clear()
    }

    private fun mimeTypeOf(fileName: String): String {
        // Uses the text after the last dot, lowercased, so "Song.MP3" looks up "mp3". A name with
        // no dot, or with an unknown extension, falls back to application/octet-stream.
        val dotPos = fileName.lastIndexOf('.')
        if (dotPos >= 0) {
            val extension = fileName.substring(dotPos + 1).lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            if (mime != null) {
                return mime
            }
        }
        return "application/octet-stream"
    }

}
