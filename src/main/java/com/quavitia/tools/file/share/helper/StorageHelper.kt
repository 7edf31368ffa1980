/*
 * Normalizes slash-separated paths and resolves them against the external storage root, then
 * creates directories or files there. accordPathOnVersion strips the root prefix or prepends it
 * depending on buildQ(), and createDir and createFile resolve through it after rejecting
 * root-prefixed input when buildQ() holds. getFolderName picks the last folder segment of a
 * TransferData path, and getStorageFree reads free external storage bytes.
 */
package com.quavitia.tools.file.share.helper

import android.app.Application
import android.os.Environment
import android.os.StatFs
import com.quavitia.tools.file.share.data.TransferData
import java.io.File
import java.io.IOException

/**
 * Example: "a//b/" splits into "a", "", "b", "" and rebuilds as "/a/b"; input made only of slashes
 * yields "".
 */
fun String.accordPath(): String {
    val list = mutableListOf<String>()
    split("/").forEach {
        if (it.isNotBlank()) {
            list.add(it)
        }
    }
    var newPath = ""
    list.forEach {
        newPath += "/$it"
    }
    return newPath
}

fun String.accordPathOnVersion(): String {
    var newPath = this
    if (buildQ()) {
        Environment.getExternalStorageDirectory()?.absolutePath?.also {

            // Only the first occurrence of the root is removed, leaving a root-relative path.
            newPath = newPath.replaceFirst(it, "")
            newPath = newPath.accordPath()
        }
    } else {
        Environment.getExternalStorageDirectory()?.also {
            if (!newPath.startsWith(it.absolutePath)) {
                // The joining slash may double one already in newPath; the final accordPath
                // collapses it.
                newPath = "${it.absolutePath}/$newPath"
            }
        }
    }
    return newPath.accordPath()
}

fun String.createDir(): File? {
    if (buildQ()) {
        if (this.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            return null
        }
    }
    val p = this.accordPathOnVersion()
    var file: File? = File(p)
    (file?.isFile == true).also {
        if (it) {
            file = file!!.parentFile ?: return null
        }
    }
    file?.also {
        if (it.exists()) {
            if (it.isDirectory) {
                return it
            }
        } else {
            if (it.mkdirs()) {
                return it
            }
        }
    }
    return null
}


@Throws(IOException::class)
fun String.createFile(): File? {
    if (buildQ()) {
        if (this.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            return null
        }
    }
    val p = this.accordPathOnVersion()
    val file = File(p)
    file.parentFile?.also {
        if (!it.exists() && !it.mkdirs()) {
            return null
        }
        // createNewFile returns false when the file already exists, so this returns null then.
        return if (file.createNewFile()) {
            file
        } else {
            null
        }
    }
    return null
}

fun TransferData.getFolderName(): String {
    return when {
        this.path.isEmpty() || this.path == "/" -> {
            "Root"
        }
        else -> {
            // Example: path "/a/b/c.txt" with displayName "c.txt" cuts to "/a/b/", normalizes to
            // "/a/b", and yields "b".
            var rel = if (this.path.contains(this.displayName)) {
                val abs = this.path.substring(0, this.path.lastIndexOf(this.displayName))
                abs.accordPath()
            } else {
                this.path
            }
            // Stays "Root" when no non-empty segment is found.
            var folderName = "Root"
            rel.split("/").forEach {
                if (it.isNotEmpty()) {
                    folderName = it
                }
            }
            folderName
        }
    }
}

fun Application.getStorageFree(): Long {
    val stat = StatFs(Environment.getExternalStorageDirectory().path)
    return stat.availableBytes
}
