/*
 * Abstract file-tree node that gives access to metadata, child lookup and listing, creation,
 * rename, delete and a media-notification hook, and each node keeps its parent. getFtpRoot picks
 * the root implementation: TreeFile.createTreeFile when buildQ() is true, otherwise a RawFile over
 * the external storage directory with no parent.
 */
package com.quavitia.tools.file.share.ui.ftp.info

import android.net.Uri
import android.os.Environment
import com.quavitia.tools.file.share.helper.buildQ

/**
 * Null only for a root. Implementations reach it through getMParent; SingleFile.delete calls
 * notifyMedia on it after a removal.
 */
abstract class FtpFile(private val parent: FtpFile?) {

    fun getMParent(): FtpFile? {
        return parent
    }

    companion object {

        const val TAG = "DocumentFile"

        private fun createExternalRoot(): RawFile {
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            return RawFile(externalStorageDirectory, null)
        }

        fun getFtpRoot(): FtpFile {
            return if (buildQ()) {
                TreeFile.createTreeFile()
            } else {
                createExternalRoot()
            }
        }

    }

    abstract fun getUri(): Uri

    abstract fun getName(): String?

    abstract fun getType(): String?

    abstract fun isDirectory(): Boolean

    abstract fun isFile(): Boolean

    abstract fun lastModified(): Long

    abstract fun length(): Long

    abstract fun canRead(): Boolean

    abstract fun findFile(displayName: String): FtpFile?

    abstract fun listFiles(): Array<FtpFile>?

    abstract fun createDirectory(displayName: String): FtpFile?

    abstract fun delete(): Boolean

    abstract fun exists(): Boolean

    abstract fun createFile(mimeType: String, displayName: String): FtpFile?

    abstract fun renameTo(displayName: String): Boolean

    abstract fun setLength(length: Long)

    abstract fun notifyMedia()
}
