/*
 * ShareG is a process-wide singleton that keeps the Application, its version code and a
 * FolderGlobal wired with one cursor-to-TransferData provider for each media kind. init must run
 * before folderGlobal is read, and its one-time part runs only on the first call. The open methods
 * route every screen launch through a storage-permission check before starting the target
 * activity.
 */
package com.quavitia.tools.file.share.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.provider.VideoProvider
import com.quavitia.tools.file.share.data.room.RecordHelper
import com.quavitia.tools.file.share.helper.DocumentSaveHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.ui.bthot.scan.ReceiveScanActivity
import com.quavitia.tools.file.share.ui.bthot.scan.SendScanActivity
import com.quavitia.tools.file.share.ui.ftp.FtpActivity
import com.quavitia.tools.file.share.ui.p2p.ReceiveScanPPActivity
import com.quavitia.tools.file.share.ui.p2p.SendScanPPActivity
import com.quavitia.tools.folder.FileProviderFactory
import com.quavitia.tools.folder.FolderFileProvider
import com.quavitia.tools.folder.FolderGlobal
import java.io.File

object ShareG {
    /**
     * getUriForFile throws IllegalArgumentException unless this authority matches a FileProvider
     * declared for the app.
     */
    private const val fileProviderAuthority = "com.quavitia.tools.file.share.FileProvider"

    /**
     * Set partway through init's one-time block, and checked by init and by folderGlobal.
     */
    private var initialized = false
    /**
     * Replaced on every init call, even after the first; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ctx: Application
    /**
     * Stays 0 until init has called loadVersionCode.
     */
    var versionCode: Long = 0
    private lateinit var fg: FolderGlobal<TransferData>
    private lateinit var recordHelper: RecordHelper

    /**
     * Without storage access, a FragmentActivity only gets a request whose callback is empty, so
     * the runnable does not run after a grant and the caller must open again; other contexts get
     * nothing.
     */
    private fun runIfHasStorage(ctx: Context, runnable: Runnable) {
        if (ctx.hasStorage()) {
            runnable.run()
        } else if (ctx is FragmentActivity) {
            ctx.requestStorage {
            }
        }
    }

    /**
     * The lookup uses the app's own package name. Below API 28 it widens the deprecated int
     * versionCode, and from API 28 it uses longVersionCode, which also carries the major version
     * bits.
     */
    private fun loadVersionCode() {
        val packageInfo =
            ctx.packageManager.getPackageInfo(ctx.packageName, 0) ?: return
        versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        } else {
            packageInfo.longVersionCode
        }
    }

    private fun startFtp(act: Activity) {
        act.startActivity(Intent(act, FtpActivity::class.java))
    }

    private fun startReceive(act: Activity) {
        act.startActivity(Intent(act, ReceiveScanActivity::class.java))
    }

    private fun startReceivePP(act: Activity) {
        act.startActivity(Intent(act, ReceiveScanPPActivity::class.java))
    }

    private fun startSend(act: Activity) {
        act.startActivity(Intent(act, SendScanActivity::class.java))
    }

    private fun startSendPP(act: Activity) {
        act.startActivity(Intent(act, SendScanPPActivity::class.java))
    }

    fun getFileUri(ctx: Context, path: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(ctx, fileProviderAuthority, File(path))
        } else {
            Uri.fromFile(File(path))
        }
    }

    /**
     * Throws until init has finished its one-time block, even if ctx is already set.
     */
    val folderGlobal: FolderGlobal<TransferData>
        get() {
            if (!initialized) {
                throw RuntimeException("see see code")
            }
            return fg
        }

    /**
     * Order matters: ctx must be set before loadVersionCode reads it. initialized turns true
     * before setFileFactory and the helper init calls run, so if one of those throws, later init
     * calls skip them.
     */
    fun init(ctx : Application) {
        this.ctx = ctx
        loadVersionCode()
        if (initialized) {
            return
        }
        recordHelper = RecordHelper.getInstance(ctx)
        fg = FolderGlobal(ctx)
        initialized = true
        // Each getter builds a provider whose getProjection picks the queried columns and whose
        // change turns one cursor row into a TransferData subtype. The casts are unchecked because
        // generics are erased, so the element type is not verified at runtime.
        fg.setFileFactory(object : FileProviderFactory<TransferData>() {
            override fun getApkProvider(): FolderFileProvider<TransferData>? {
                // APK rows use the document projection; without a uri the info is built from the
                // cursor alone, otherwise the uri and false are passed too.
                return object : FolderFileProvider<ApkInfo>() {
                    override fun getProjection(): Array<String> {
                        return DocumentInfo.PROJECTION_DOCUMENT
                    }

                    override fun change(c: Cursor, uri: Uri?): ApkInfo {
                        return if (uri == null) {
                            ApkInfo.createPackageApkInfo(ctx, c)
                        } else {
                            ApkInfo.createPackageApkInfo(ctx, c, uri, false)
                        }
                    }
                } as FolderFileProvider<TransferData>?
            }

            override fun getAudioProvider(): FolderFileProvider<TransferData>? {
                return object : FolderFileProvider<AudioInfo>() {
                    override fun getProjection(): Array<String> {
                        return AudioInfo.PROJECTION
                    }

                    /**
                     * The uri argument is ignored, so audio items come only from cursor columns.
                     */
                    override fun change(c: Cursor, uri: Uri?): AudioInfo {
                        return AudioInfo.create4Cursor(c)
                    }
                } as FolderFileProvider<TransferData>?
            }

            override fun getDocumentProvider(): FolderFileProvider<TransferData>? {
                return object : FolderFileProvider<DocumentInfo>() {
                    override fun getProjection(): Array<String> {
                        return DocumentInfo.PROJECTION_DOCUMENT
                    }

                    /**
                     * Same split as the APK provider: cursor only when uri is null, cursor plus
                     * uri otherwise.
                     */
                    override fun change(c: Cursor, uri: Uri?): DocumentInfo {
                        return if (uri == null) {
                            DocumentInfo.createDocumentInfo4Media(c)
                        } else {
                            DocumentInfo.createDocumentInfo4Media(c, uri)
                        }
                    }

                } as FolderFileProvider<TransferData>?
            }

            override fun getImageProvider(): FolderFileProvider<TransferData>? {
                return object : FolderFileProvider<ImageInfo>() {
                    override fun getProjection(): Array<String> {
                        return ImageInfo.PROJECTION_IMAGE
                    }

                    /**
                     * Images also ignore the uri and map the row from the cursor alone.
                     */
                    override fun change(c: Cursor, uri: Uri?): ImageInfo {
                        return ImageInfo.create4Cursor(c)
                    }
                } as FolderFileProvider<TransferData>?
            }

            override fun getVideoProvider(): FolderFileProvider<TransferData>? {
                // Unlike the other media kinds, video returns one shared instance instead of a new
                // provider on each call.
                return VideoProvider.instance as FolderFileProvider<TransferData>?
            }
        })
        // These run once, on the first init only, after the factory is in place.
        HeadIconH.init(ctx);
        DocumentSaveHelper.init(ctx)
    }

    /**
     * Each open method wraps its matching start call, so no activity starts while storage access
     * is missing.
     */
    fun openFtp(act: Activity) {
        runIfHasStorage(act) { startFtp(act) }
    }

    fun openReceive(act: Activity) {
        runIfHasStorage(act) { startReceive(act) }
    }

    fun openReceivePP(act: Activity) {
        runIfHasStorage(act) { startReceivePP(act) }
    }

    fun openSend(act: Activity) {
        runIfHasStorage(act) { startSend(act) }
    }

    fun openSendPP(act: Activity) {
        runIfHasStorage(act) { startSendPP(act) }
    }


}
