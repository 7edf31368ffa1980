/*
 * Provides the existence check used when records are refreshed: filterExist drops the entries of a
 * list whose file is gone, changing the list in place. Paths under /storage/<volume> are checked
 * on the file system. Other entries are probed by opening their content URI for reading through
 * the application's ContentResolver.
 */
@file:JvmName("RecordHelperKt")

package com.quavitia.tools.file.share.data.room

import android.annotation.SuppressLint
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import java.io.Closeable
import java.io.File
import java.util.regex.Pattern

val folderInfoSelectSum = hashMapOf<Long, Int>()

/**
 * Close errors are printed and not rethrown, so one failed close does not stop the check.
 */
private fun closeQuietly(closeable: Closeable) {
    try {
        closeable.close()
    } catch (ioe: Exception) {
        ioe.printStackTrace()
    }
}

@SuppressLint("Recycle")
fun <T : TransferData> filterExist(list: MutableList<T>, isCancel: () -> Boolean) {
    // An empty list is left unchanged. The first entry's path alone decides which check applies to
    // the whole list.
    val first = list.firstOrNull() ?: return
    val matcher = patternVolumeName.matcher(first.path)
    if (matcher.find()) {
        // Two scans: any finds a missing entry cheaply, and the list is rebuilt only then.
        val hasError = list.any {
            return@any !File(it.path).exists()
        }
        if (hasError) {
            val filterResult = list.filter {
                return@filter File(it.path).exists()
            }
            list.clear()
            list.addAll(filterResult)
        }
    } else {
        val contentResolver = ShareG.ctx.contentResolver ?: return

        val hasError = list.any {
            // Because any is inline, this return leaves filterExist itself, so a cancelled pass
            // leaves the list unchanged.
            if (isCancel()) {
                return
            }
            // An entry without a URI counts as missing and is dropped by the filter below.
            val fileUri = it.fileUri ?: return@any true
            // exist
            val itemUri = try {
                // A descriptor that opens means the content still exists, and it is closed right
                // away.
                contentResolver.openFileDescriptor(fileUri, "r")
            } catch (e: Exception) {
                null
            }
            itemUri?.let { closeQuietly(it) }
            return@any itemUri == null
        }
        if (hasError) {
            try {
                val filterResult = list.filter {
                    // Returning here also skips clear, so the list stays whole.
                    if (isCancel()) {
                        return
                    }
                    val fileUri = it.fileUri ?: return@filter false
                    // exist
                    val itemUri = try {
                        contentResolver.openFileDescriptor(fileUri, "r")
                    } catch (e: Exception) {
                        null
                    }
                    itemUri?.let { closeQuietly(it) }
                    return@filter itemUri != null
                }
                list.clear()
                list.addAll(filterResult)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/**
 * Case-insensitive. For example, /storage/emulated/0/a.jpg matches, with emulated as the volume
 * name.
 */
private val patternVolumeName = Pattern.compile("(?i)^/storage/([^/]+)")
