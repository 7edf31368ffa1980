/*
 * Builds ApkInfo lists from two sources: packages installed on the device, and APK files listed in
 * the external MediaStore Files collection. Installed packages come from the application-wide
 * PackageManager and are handed to a callback, while the file list is returned directly. Both
 * methods poll the isCancel predicate once per item. Cancelling does not raise an error; it ends
 * the work with whatever items were gathered so far.
 */
package com.quavitia.tools.file.share.ui.show.loader.file

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.ui.show.loader.filter.FilterAction
import java.io.File
import java.net.SocketException
import net.fenvaro.android.xmlparser.application.AbstractApplication

class ApkLoader {

    companion object {

        fun getApkInstalledList(isCancel: () -> Boolean, call: (List<ApkInfo>) -> Unit) {
            val result = arrayListOf<ApkInfo>()
            // The PackageManager comes from AbstractApplication rather than from a Context
            // parameter, so this method needs no context argument.
            val pm = AbstractApplication.getApplication().packageManager
            var step = 8
            pm.getInstalledPackages(0).forEachIndexed { index, packageInfo ->
                if (index > 0 && index % step == 0) step *= 2
                // Once isCancel() returns true, later packages are skipped but the loop still runs
                // to the end, and call then receives the partial list.
                if (!isCancel()) {
                    result.add(
                        ApkInfo.createInstalledApkInfo(
                            pm, packageInfo, packageApkInfo = true
                        )
                    )
                }
            }
            call(result)
        }

        @SuppressLint("Recycle")
        fun getApkPackageList(isCancel: () -> Boolean, context: Context?): List<ApkInfo> {
            val addApk = arrayListOf<ApkInfo>()
            // The query uses the DocumentInfo projection and PACKAGE_SELECTION, so rows match by
            // an .apk name or by the package-archive MIME type.
            val cursor = context?.contentResolver?.query(
                MediaStore.Files.getContentUri("external"),
                DocumentInfo.PROJECTION_DOCUMENT,
                FilterAction.PACKAGE_SELECTION,
                null,
                null
            )
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                // A SocketException signals cancellation and ends the loop
                                if (isCancel()) throw SocketException("return forEach")
                                // context cannot be null here, because a non-null cursor can only
                                // come from the safe-call chain on context.
                                ApkInfo.createPackageApkInfo(context!!, cursor, packageApkInfo = true).run {
                                    // A row is kept only when the built ApkInfo has a positive
                                    // size and the file at its DATA path still exists on disk, so
                                    // entries whose file is gone are dropped.
                                    if (size > 0 && File(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))).exists()) addApk.add(this)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Any other per-row exception only skips that row. The
                                // cancellation exception is rethrown so the outer catch ends the
                                // walk, finally closes the cursor, and the partial list is
                                // returned.
                                if (e is SocketException) throw e
                            }
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.closeQuietly()
                }
            }
            return addApk
        }

    }

}
