/*
 * Adapts the app's FtpFile tree to Apache FtpServer. A view keeps one session's working directory
 * and turns client paths into FtpFileAdapter objects. The adapter answers the server's questions
 * about a path. It opens streams through java.io or the ContentResolver, depending on the uri
 * scheme. Writes, creations and deletions end in notifyMedia on the items involved.
 * AnonymousUserManager admits every client as the one anonymous user.
 */
package com.quavitia.tools.file.share.ui.ftp.helper

import android.content.ContentResolver
import android.webkit.MimeTypeMap
import com.quavitia.tools.file.share.ui.ftp.info.FtpFile
import com.quavitia.tools.file.share.ui.ftp.info.TreeFile
import org.apache.ftpserver.usermanager.AnonymousAuthentication
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.AuthenticationFailedException
import org.apache.ftpserver.ftplet.FileSystemFactory
import org.apache.ftpserver.ftplet.FileSystemView
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.TransferRatePermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File
import java.io.FileInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.Channels
import org.apache.ftpserver.ftplet.FtpFile as ServedFile

/**
 * Serves the tree of FtpFile.getFtpRoot() to Apache FtpServer: every session gets its own root,
 * and paths are looked up from it name by name.
 */
class FtpFileSystemFactory : FileSystemFactory {
    /**
     * A fresh view per login, so each session's working directory starts at / and is never shared.
     */
    override fun createFileSystemView(user: User): FileSystemView = FtpFileSystemView(FtpFile.getFtpRoot())
}

class FtpFileSystemView(private val root: FtpFile) : FileSystemView {
    private var cwd = "/"

    override fun getHomeDirectory(): ServedFile = getFile("/")

    override fun getWorkingDirectory(): ServedFile = getFile(cwd)

    override fun changeWorkingDirectory(dir: String): Boolean {
        val file = getFile(dir)
        // A missing path or a file is refused, and the working directory stays as it was.
        if (!file.isDirectory) return false
        cwd = file.absolutePath
        return true
    }

    override fun getFile(file: String): ServedFile {
        val path = normalize(file)
        // The root maps to root itself with no parent, so it can be neither removed nor created.
        if (path == "/") return FtpFileAdapter(path, root, null)
        val parentPath = path.substringBeforeLast('/').ifEmpty { "/" }
        var parent: FtpFile? = root
        // Example: "/Music/Live/a.mp3" walks root, Music, Live, then looks up a.mp3 there. If a
        // folder on the way is missing, parent turns null, and the adapter gets no file and no
        // parent, so nothing can be created there.
        for (name in parentPath.split('/').filter { it.isNotEmpty() }) {
            parent = parent?.findFile(name)
        }
        return FtpFileAdapter(path, parent?.findFile(path.substringAfterLast('/')), parent)
    }

    /** An absolute path with "." and ".." resolved against the working directory. */
    private fun normalize(file: String): String {
        // Example: with cwd /DCIM, "../Music/./a.mp3" becomes /Music/a.mp3. A ".." at the top is
        // dropped, so no path climbs above /, and backslashes count as separators.
        val full = if (file.startsWith("/")) file else "$cwd/$file"
        val parts = ArrayList<String>()
        for (name in full.replace('\\', '/').split('/')) {
            when (name) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(name)
            }
        }
        return "/" + parts.joinToString("/")
    }

    override fun isRandomAccessible(): Boolean = true

    override fun dispose() {}
}

/**
 * One path of the served tree. file is null while nothing exists at the path; parent is the
 * directory an upload or mkdir creates it in.
 */
class FtpFileAdapter(
    private val path: String,
    private var file: FtpFile?,
    private val parent: FtpFile?
) : ServedFile {

    override fun getAbsolutePath(): String = path

    override fun getName(): String = if (path == "/") "/" else path.substringAfterLast('/')

    override fun isHidden(): Boolean = false

    override fun isDirectory(): Boolean = file?.isDirectory() == true

    override fun isFile(): Boolean = file?.isFile() == true

    override fun doesExist(): Boolean = file?.exists() == true

    override fun isReadable(): Boolean = file?.canRead() == true

    /**
     * A missing path is writable when its folder exists, since an upload or mkdir creates it
     * there. An existing path is writable only when it is a file, so folders report read-only.
     */
    override fun isWritable(): Boolean = if (file == null) parent != null else file!!.isFile()

    override fun isRemovable(): Boolean = file != null && path != "/"

    override fun getOwnerName(): String = "user"

    override fun getGroupName(): String = "user"

    override fun getLinkCount(): Int = if (isDirectory) 3 else 1

    override fun getLastModified(): Long = file?.lastModified() ?: 0L

    override fun setLastModified(time: Long): Boolean = false

    override fun getSize(): Long = file?.length() ?: 0L

    override fun getPhysicalFile(): Any? = file?.getUri()

    override fun mkdir(): Boolean {
        // The parent makes the folder, and the adapter then points at it so later calls see it.
        val created = parent?.createDirectory(name) ?: return false
        file = created
        parent.notifyMedia()
        return true
    }

    override fun delete(): Boolean {
        val f = file ?: return false
        // Nothing is refreshed when the delete fails, and false goes back to the server.
        if (!f.delete()) return false
        // A SingleFile refreshes its parent itself; a RawFile parent keeps a cached listing.
        parent?.notifyMedia()
        return true
    }

    override fun move(destination: ServedFile): Boolean {
        val f = file ?: return false
        // Only a rename inside one folder is carried out, judged by everything before the last
        // slash. For example, /a/x.txt to /a/y.txt renames, while /a/x.txt to /b/x.txt gives
        // false.
        val sameFolder = destination.absolutePath.substringBeforeLast('/') == path.substringBeforeLast('/')
        return sameFolder && f.renameTo(destination.name)
    }

    override fun listFiles(): List<ServedFile>? {
        val dir = file ?: return null
        // For the root, base is empty, so children get "/name" rather than "//name". Children
        // without a name are skipped.
        val base = if (path == "/") "" else path
        return dir.listFiles()?.mapNotNull { child ->
            val childName = child.getName() ?: return@mapNotNull null
            FtpFileAdapter("$base/$childName", child, dir)
        }
    }

    override fun createOutputStream(offset: Long): OutputStream {
        // An upload to a missing path first creates the file in the parent folder.
        val target = file ?: createFile() ?: throw IOException("Can't create $path")
        val uri = target.getUri()
        val out: OutputStream = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            // A file uri is written in place. The length is cut to offset, so anything past a
            // resume point is dropped and offset 0 empties the file; writing then goes on at
            // offset.
            val raf = RandomAccessFile(File(uri.path!!), "rw")
            raf.setLength(offset)
            raf.seek(offset)
            Channels.newOutputStream(raf.channel)
        } else {
            // A content uri opens with "wt" (truncate) for a fresh upload and "wa" (append) for a
            // resumed one, so resumed bytes go after the current end of the content.
            context().contentResolver.openOutputStream(uri, if (offset > 0) "wa" else "wt")
                ?: throw IOException("Can't write $path")
        }
        return object : FilterOutputStream(out) {
            /**
             * Counts from offset so that on close it holds the full length: resuming at 1000 and
             * writing 500 bytes gives 1500.
             */
            private var written = offset
            override fun write(b: Int) {
                out.write(b)
                written++
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                // Writes the whole slice at once, where FilterOutputStream would pass it on one
                // byte at a time. write(ByteArray) also lands here, so those bytes are counted
                // once.
                out.write(b, off, len)
                written += len
            }

            override fun close() {
                super.close()
                // The size is stored first: a SingleFile writes it to MediaStore in notifyMedia.
                target.setLength(written)
                target.notifyMedia()
                parent?.notifyMedia()
            }
        }
    }

    override fun createInputStream(offset: Long): InputStream {
        val f = file ?: throw IOException("No file $path")
        val uri = f.getUri()
        val input = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            FileInputStream(File(uri.path!!))
        } else {
            context().contentResolver.openInputStream(uri) ?: throw IOException("Can't read $path")
        }
        var skipped = 0L
        // skip may move fewer bytes than asked, so it is repeated. The loop stops when nothing
        // more is skipped, so an offset past the end leaves the stream at its end.
        while (skipped < offset) {
            val n = input.skip(offset - skipped)
            if (n <= 0) break
            skipped += n
        }
        return input
    }

    /**
     * Like DocumentFile.createFile, the folder is given the name without the extension its
     * MIME type stands for, and adds that extension itself. MediaStore (a TreeFile) adds none for
     * application/octet-stream, so there such a name is kept whole.
     */
    private fun createFile(): FtpFile? {
        val dir = parent ?: return null
        val map = MimeTypeMap.getSingleton()
        val ext = name.substringAfterLast('.', "").lowercase()
        val mimeType = map.getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        val mimeExt = map.getExtensionFromMimeType(mimeType)
        val keepWhole = dir is TreeFile && mimeType == "application/octet-stream"
        // Example: "Song.MP3" gives ext mp3, type audio/mpeg and extension mp3, so "Song" is
        // passed on. The suffix match ignores case.
        val displayName = if (mimeExt != null && !keepWhole && name.endsWith(".$mimeExt", true)) {
            name.dropLast(mimeExt.length + 1)
        } else {
            name
        }
        // On success the adapter points at the new file, so the stream and later calls use it.
        return dir.createFile(mimeType, displayName)?.also { file = it }
    }

    /**
     * A missing context becomes an IOException, so opening a stream fails like any other I/O
     * error.
     */
    private fun context() = Globals.getContext() ?: throw IOException("No context")
}

/**
 * The app has no accounts: a computer logs in anonymously, with write access.
 */
class AnonymousUserManager : UserManager {
    private val user = BaseUser().apply {
        name = ANONYMOUS
        homeDirectory = "/"
        authorities = listOf(WritePermission(), ConcurrentLoginPermission(0, 0), TransferRatePermission(0, 0))
    }

    /**
     * Only the name "anonymous" is known; any other name gives null.
     */
    override fun getUserByName(username: String?): User? = if (username == ANONYMOUS) user else null

    override fun getAllUserNames(): Array<String> = arrayOf(ANONYMOUS)

    override fun delete(username: String?) {}

    override fun save(user: User?) {}

    override fun doesExist(username: String?): Boolean = username == ANONYMOUS

    override fun authenticate(authentication: Authentication?): User {
        // Every login other than an anonymous one is refused, including one that gives the name
        // anonymous with a password.
        if (authentication is AnonymousAuthentication) return user
        throw AuthenticationFailedException("Only anonymous login")
    }

    override fun getAdminName(): String = "admin"

    override fun isAdmin(username: String?): Boolean = false

    companion object {
        const val ANONYMOUS = "anonymous"
    }
}
