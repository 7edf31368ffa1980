/*
 * Finds the installed APK of the calling app and returns a shareable Uri for it together with its
 * size in bytes.
 */
package com.quavitia.tools.file.share.ui.invite

import android.content.Context
import android.net.Uri
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import java.io.File
import kotlinx.coroutines.withContext

object InviteApkLoader {
    /**
     * The result is null when publicSourceDir is null or the file does not exist; otherwise
     * ShareG.getFileUri supplies the Uri.
     */
    suspend fun loadShareMeApk(context: Context): Pair<Uri, Long>? = withContext(CoroutinesHelper.IO) {
        val path: String? = context.applicationInfo?.publicSourceDir
        if (null != path) {
            val file = File(path)
            if (file.exists()) {
                return@withContext Pair(ShareG.getFileUri(context, path), file.length())
            }
        }
        return@withContext null
    }
}
