/*
 * Starts the system package installer for the one APK Uri given at construction, through a single
 * install call.
 */
package com.quavitia.tools.file.share.ui.view

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands an APK to the system package installer. A file Uri is first turned into a content Uri
 * through this app's FileProvider (authority packageName + ".fileProvider"), since the installer
 * may not read this app's files by path; a content Uri, such as a MediaStore one, is passed on as
 * it is. The installer gets read access to the Uri.
 */
class InstallUtil(private val act: Activity, private val uri: Uri) {

    fun install() {
        val apkUri = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            // The authority must match a FileProvider declared for this app, and the file must lie
            // in a path it shares, or getUriForFile throws IllegalArgumentException; a file Uri
            // without a path throws at the !!.
            FileProvider.getUriForFile(act, act.packageName + ".fileProvider", File(uri.path!!))
        } else {
            uri
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        act.startActivity(intent)
    }
}
