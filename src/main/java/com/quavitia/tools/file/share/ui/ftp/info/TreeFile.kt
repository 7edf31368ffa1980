/*
 * Presents a FolderNode as a read-only directory in the FtpFile model, with its sub-folders built
 * as nested TreeFile objects when it is constructed. Files inside the folder are fetched from
 * fileLoader only on the first findFile or listFiles call and appended to the same child list.
 * notifyMedia rebuilds the sub-folders and clears the loaded flag, so the next listing fetches the
 * files again.
 */
package com.quavitia.tools.file.share.ui.ftp.info

import android.net.Uri
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.ui.ftp.helper.Globals
import com.quavitia.tools.folder.FolderGlobal
import com.quavitia.tools.folder.FolderNode
import kotlinx.coroutines.Deferred

/**
 * The file argument is the parent handed to FtpFile; it is null only for the root made by the
 * no-argument createTreeFile.
 */
class TreeFile(dirNode: FolderNode, val fileLoader: FolderGlobal<TransferData>, file: FtpFile?) : FtpFile(file) {
    private val folderNode: FolderNode
    /**
     * Holds the sub-folder TreeFile objects first, then any file entries that loadChildren appends
     * after them.
     */
    val child = mutableListOf<FtpFile>()

    var job: Deferred<Unit>? = null
    /**
     * Becomes true only after every file entry from fileLoader has been appended; notifyMedia sets
     * it back to false.
     */
    var isFoundChild = false

    init {
        folderNode = dirNode
        // Each child TreeFile runs this same init block, so the whole folder tree under dirNode is
        // built here, before any files are loaded.
        dirNode.childList4Map.forEach {
            child.add(createTreeFile(it, this))
        }
    }

    override fun canRead(): Boolean = true

    override fun delete(): Boolean = false

    override fun exists(): Boolean = true

    override fun getName(): String? {
        return folderNode.folderName
    }

    override fun getType(): String? = null

    override fun getUri(): Uri = Uri.EMPTY

    override fun isDirectory(): Boolean = true

    override fun isFile(): Boolean = false

    override fun lastModified(): Long {
        return folderNode.lastModified
    }

    override fun length(): Long {
        return folderNode.size
    }

    override fun notifyMedia() {
        // The whole list is rebuilt, and the file entries are dropped along with the folders,
        // because they are reloaded lazily later.
        child.clear()
        folderNode.childList4Map.forEach {
            child.add(createTreeFile(it, this))
        }
        job?.cancel()
        job = null
        isFoundChild = false
    }

    override fun renameTo(displayName: String): Boolean = false

    override fun setLength(l: Long) {}

    private fun loadChildren() {
        try {
            // Only the second element of the loadFolder result is used; an entry for which
            // SingleFile.createIt returns null is skipped through return@forEach.
            fileLoader.loadFolder(folderNode).second.forEach {
                child.add(SingleFile.createIt(it, this) ?: return@forEach)
            }
            // If loadFolder throws, this line is not reached and the flag stays false, so the next
            // call tries to load again.
            isFoundChild = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun ensureLoaded() {
        if (!isFoundChild) {
            loadChildren()
        }
    }

    override fun findFile(displayName: String): FtpFile? {
        ensureLoaded()
        return child.firstOrNull { it.getName() == displayName }
    }

    override fun listFiles(): Array<FtpFile> {
        ensureLoaded()
        return child.toTypedArray()
    }


    override fun createFile(mimeType: String, displayName: String): FtpFile? {
        // Inserts a MediaStore entry under folderNode.nowPath and returns null when the insert
        // yields nothing.
        val mediaStoreFile = MediaStoreHelper.insert(Globals.getContext(), mimeType, displayName, folderNode.nowPath) ?: return null
        return SingleFile.createIt(mediaStoreFile, this)
    }

    override fun createDirectory(displayName: String): FtpFile? = null

    companion object {

        fun createTreeFile(dirNode: FolderNode, p: TreeFile): TreeFile {
            // The child shares the parent's fileLoader and gets the parent as its FtpFile.
            return TreeFile(dirNode, p.fileLoader, p)
        }

        fun createTreeFile(): TreeFile {
            return TreeFile(ShareG.folderGlobal.rootTree, ShareG.folderGlobal, null)
        }
    }
}
