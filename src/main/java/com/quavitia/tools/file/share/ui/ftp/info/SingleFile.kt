/*
 * File-only FtpFile backed by a content Uri, with metadata copied from TransferData and no
 * children. Rename and delete go through the content resolver of Globals.getContext(), and both
 * return false when that context is null. A successful delete asks the parent to notifyMedia. This
 * node's own notifyMedia passes its uri to ShareG.folderGlobal.dealInsertUri and writes the stored
 * size through MediaStoreHelper.updateSize. setLength changes the size that gets written.
 */
package com.quavitia.tools.file.share.ui.ftp.info

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.ui.ftp.helper.Globals
import com.quavitia.tools.file.share.util.log.logV
import java.io.File

class SingleFile(
    private var displayName: String,
    private val mimeType: String,
    private var path: String,
    private val lastModified: Long,
    private var size: Long,
    private val uri: Uri,
    parent: FtpFile?
) : FtpFile(parent) {

    companion object {
        /**
         * Returns null when the record has no fileUri, since the rename, delete and notify
         * operations all act on the Uri.
         */
        fun createIt(data: TransferData, parent: FtpFile?): SingleFile? {
            val uri = data.fileUri ?: return null
            return SingleFile(
                data.displayName,
                data.mimeType,
                data.path,
                data.lastModified,
                data.size,
                uri,
                parent
            )
        }
    }

    override fun getUri(): Uri {
        return uri
    }

    override fun getName(): String? {
        return displayName
    }


    override fun getType(): String? {
        return mimeType
    }

    override fun isDirectory(): Boolean {
        return false
    }

    override fun isFile(): Boolean {
        return true
    }

    override fun lastModified(): Long {
        return lastModified
    }

    override fun length(): Long {
        return size
    }

    override fun canRead(): Boolean {
        return true
    }

    override fun setLength(length: Long) {
        size = length
    }

    override fun findFile(displayName: String): FtpFile? {
        return null
    }

    override fun listFiles(): Array<FtpFile>? {
        return null
    }

    override fun createDirectory(displayName: String): FtpFile? {
        return null
    }

    /**
     * Sets DISPLAY_NAME on the uri. The cached name changes only when at least one row was
     * updated, and path stays as it was.
     */
    override fun renameTo(displayName: String): Boolean {
        val context = Globals.getContext() ?: return false
        val contentResolver = context.contentResolver
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        val count = contentResolver.update(uri, values, null, arrayOf())
        if (count > 0) {
            this.displayName = displayName
        }
        return count > 0
    }

    override fun exists(): Boolean {
        return true
    }

    override fun delete(): Boolean {
        val context: Application? = Globals.getContext()
        if (context != null) {
            var deleteRet = false
            // When buildQ() is false, the file is first deleted by path, and only if it exists as
            // a regular file.
            if (!buildQ() && File(path).exists() && File(path).isFile) {
                deleteRet = File(path).delete()
            }
            // 如果是 10 以后都删除
            // 如果是  10 以前 文件删除成功后再删除
            var ret = false
            if (buildQ() || deleteRet) {
                try {
                    // Counts as success only when the resolver removes at least one row. Any
                    // exception is logged and leaves ret false.
                    val count = context.contentResolver.delete(uri, null, arrayOf())
                    if (count > 0) {
                        ret = true
                    }
                } catch (e: Exception) {
                    if (buildQ() && e is RecoverableSecurityException) {
                    }
                    logV(e.toString())
                }
            } else {
                // Reached only when buildQ() is false and the path delete failed or was skipped,
                // so this stores false and the media row is kept.
                ret = deleteRet
            }

            if (ret) {
                // Lets the parent refresh after a removal; a RawFile parent, for example, drops
                // its cached children.
                getMParent()?.notifyMedia()
            }
            return ret
        }
        return false
    }

    override fun createFile(mimeType: String, displayName: String): FtpFile? {
        return null
    }

    override fun notifyMedia() {
        ShareG.folderGlobal.dealInsertUri(uri)
        logV("updateSize name = $displayName, uri = $uri, size $size")
        // Globals.getContext() may be null here and is passed on as it is.
        MediaStoreHelper.updateSize(Globals.getContext(), uri, size)
    }
}
