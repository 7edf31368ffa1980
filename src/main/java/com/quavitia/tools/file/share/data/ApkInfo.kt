/*
 * Models an APK as a transfer item that Room stores in the "apk" table, built from a MediaStore
 * cursor row, an installed package or a JSON object. Each companion factory fills the inherited
 * TransferData fields, sets the URIs and sets a hash whose high bits record the source: the
 * MediaStore files collection, the Downloads collection or an installed package. When asked, the
 * factories also parse the package and cache its icon through ThumbnailHelper, but only when no
 * icon is saved yet for that package name.
 */
package com.quavitia.tools.file.share.data

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.net.toUri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.quavitia.tools.file.share.helper.ThumbnailHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.getApkIcon
import net.fenvaro.android.xmlparser.application.AbstractApplication
import org.json.JSONObject
import java.io.File

/**
 * inheritSuperIndices carries the indices declared on TransferData over to this table.
 */
@Entity(
    tableName = "apk",
    inheritSuperIndices = true
)
class ApkInfo : TransferData {

    @ColumnInfo(name = "apk_id")
    @PrimaryKey(autoGenerate = true)
    var apkId: Long = 0
    var packageName = ""
    @Ignore
    var icon: Drawable? = null
    @Ignore
    var originInstall = false
    @Ignore
    var installed = false
    @Ignore
    var isUpdate = false

    /**
     * The display name always ends in ".apk" after the super call, for example "Maps" becomes
     * "Maps.apk" while "Maps.apk" stays unchanged.
     */
    constructor(
        displayName: String,
        size: Long = 0,
        path: String,
        packageName: String = "",
        icon: Drawable? = null,
        originInstall: Boolean = false,
    ) : super(
        MIME_TYPE_APK,
        displayName.apkAddApk(), size, path
    ) {
        this.packageName = packageName
        this.icon = icon
        this.originInstall = originInstall
    }

    /**
     * No-argument form for Room; because the name is padded, its display name is ".apk" rather
     * than empty.
     */
    constructor() : this("", 0, "", "")

    /**
     * Adds nothing to the parent JSON, so packageName, icon and the install flags are not
     * serialized and create4Json cannot restore them.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
    }

    companion object {

        private const val MIME_TYPE_APK = "application/vnd.android.package-archive"

        fun String.apkAddApk(): String {
            return if (!this.endsWith(".apk")) {
                "$this.apk"
            } else {
                this
            }
        }

        /**
         * Shared tail of createPackageApkInfo: reads the id and modification date from the row and
         * derives the content URI from the queried collection, so the cursor must contain _ID and
         * DATE_MODIFIED.
         */
        private fun createFromCursor(
            context: Context,
            cursor: Cursor,
            uri: Uri,
            displayName: String,
            path: String,
            size: Long,
            packageApkInfo: Boolean = false,
        ): ApkInfo {

            val apkInfo = ApkInfo(displayName, size, path)
            apkInfo.lastModified =
                cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
            apkInfo.mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
            "testerAPK mediaID:${apkInfo.mediaId}"
            apkInfo.fileUri = ContentUris.withAppendedId(uri, apkInfo.mediaId)
            "testerAPK fileUri:${apkInfo.fileUri}"
            apkInfo.mediaUri = apkInfo.fileUri

            // high bits of the hash mark which collection the media id came from
            val id = when (uri) {
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL) -> {
                    apkInfo.mediaId or 0x8_0000_0000_0000L
                }
                // Before Q this branch compares against Uri.EMPTY, which no collection URI equals,
                // so every URI there falls through to the default tag.
                if (buildQ()) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else {
                    Uri.EMPTY
                } -> {
                    apkInfo.mediaId or 0x400_0000_0000_0000L
                }
                else -> {
                    apkInfo.mediaId or 0x8_0000_0000_0000L
                }
            }

            apkInfo.hash = id
            apkInfo.path = path
            if (packageApkInfo) {
                // From Q on path is only the folder, so the archive is read through the DATA column.
                val file = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                val packageInfo: PackageInfo? =
                    context.packageManager.getPackageArchiveInfo(file, PackageManager.GET_ACTIVITIES)
                val packageName = packageInfo?.packageName ?: "1"
                apkInfo.packageName = packageName
                // The icon is saved only when the archive parses and no icon is cached yet for
                // this package name.
                packageInfo?.let {
                    if (!ThumbnailHelper.isExistsIconApp(
                            AbstractApplication.getApplication(),
                            packageName = packageInfo.packageName
                        )
                    ) {
                        ThumbnailHelper.saveIconThumbnail(
                            AbstractApplication.getApplication(),
                            packageInfo.getApkIcon(context),
                            packageName = packageInfo.packageName
                        )
                    }
                }
            }
            // Marks an archive found on storage, as opposed to createInstalledApkInfo, which sets
            // true.
            apkInfo.originInstall = false
            return apkInfo
        }

        /**
         * Returns an empty string when the label cannot be read, so the caller still gets a name,
         * which the constructor turns into ".apk".
         */
        private fun getApkName(pm: PackageManager, pi: PackageInfo): String {
            return try {
                val appInfo = pi.applicationInfo
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                "getApkName 出错:${e.message}"
                e.printStackTrace()
                ""
            }

        }

        fun createInstalledApkInfo(
            manager: PackageManager,
            info: PackageInfo,
            packageApkInfo: Boolean = false,
        ): ApkInfo {
            val path = info.applicationInfo.publicSourceDir
            val apkName = getApkName(manager, info)
            val fileSize = File(path).length()
            val packName = info.packageName
            if (packageApkInfo) {
                // Icon caching failures are caught and printed so that building the ApkInfo still
                // succeeds.
                try {
                    if (!ThumbnailHelper.isExistsIconApp(
                            AbstractApplication.getApplication(),
                            packageName = info.packageName
                        )
                    ) {
                        ThumbnailHelper.saveIconThumbnail(
                            AbstractApplication.getApplication(),
                            info.applicationInfo?.loadIcon(manager),
                            packageName = info.packageName
                        )
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            val apkInfo =
                ApkInfo(
                    apkName,
                    fileSize,
                    path,
                    packageName = packName,
                    originInstall = true,
                )
            // Tags the entry as an installed app by OR-ing a fixed high bit with the path's hash
            // code.
            apkInfo.hash = 0x10_0000_0000_0000L or path.hashCode().toLong()
            apkInfo.fileUri = File(path).toUri()
            return apkInfo
        }

        fun createPackageApkInfo(
            context: Context,
            it: Cursor,
            uri: Uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            packageApkInfo: Boolean = false,
        ): ApkInfo {
            // From Q on, this is the RELATIVE_PATH folder, such as "Download/"; before Q, it is
            // the full DATA path.
            val path =
                if (buildQ()) {
                    it.getString(it.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                } else {
                    it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                }
            // Before Q the name is cut from the full path, for example
            // "/storage/emulated/0/Download/app.apk" gives "app.apk".
            val displayName =
                if (buildQ()) it.getString(it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)) else path.substring(
                    path.lastIndexOf(File.separator) + 1,
                    path.length
                )
            val size = it.getLong(it.getColumnIndex(MediaStore.MediaColumns.SIZE))
            return createFromCursor(context, it, uri, displayName, path, size, packageApkInfo)
        }

        /**
         * Restores only the name, size, path and hash; the keys must be present or JSONObject
         * throws.
         */
        fun create4Json(json: JSONObject): TransferData {
            return ApkInfo(
                json.getString("displayName"),
                json.getLong("size"),
                json.getString("path")
            ).apply {
                hash = json.getLong("hash")
            }
        }
    }
}
