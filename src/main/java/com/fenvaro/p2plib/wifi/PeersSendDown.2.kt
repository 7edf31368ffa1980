package com.fenvaro.p2plib.wifi

import android.app.Activity
import android.content.Context
import com.fenvaro.p2plib.core.RxBridge
import com.fenvaro.p2plib.core.RxBridgeImpl
import com.fenvaro.p2plib.core.Stateable
import com.fenvaro.p2plib.core.createStateable
import com.fenvaro.p2plib.dialog.TransferResult
import com.fenvaro.p2plib.setting.Settings
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.filetransfer.FileDownloader
import com.almero.tfiletransporter.transferproto.filetransfer.FileSender
import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object PeersSendDown :
    Stateable<PeersSendDown.FileTransferDialogState> by createStateable(PeersSendDown.FileTransferDialogState()),
    RxBridge by RxBridgeImpl() {

    /**
     * Only one listener is held at a time; setting a new one replaces the old.
     */
    private var sendListener: TransferSendListener? = null
    private var receiveListener: TransferReceiveListener? = null
    private var tag: String = WifiP2PApi::class.java.simpleName
    /**
     * Cancel reads this from any thread; it holds null when no send has been stored.
     */
    private val sender: AtomicReference<FileSender?> by lazy { AtomicReference(null) }
    private val sendSpeedCalculator: AtomicReference<SpeedCalculator?> by lazy {
        AtomicReference(null)
    }
    private val sendHasInvokeCallback: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    private val downloadSpeedCalculator: AtomicReference<SpeedCalculator?> by lazy {
        AtomicReference(null)
    }
    private val downloadHasInvokeCallback: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    private val downloader: AtomicReference<FileDownloader?> by lazy { AtomicReference(null) }
    private val fileTransferMutex: Mutex by lazy {
        Mutex()
    }

    fun clearSendListener() {
        sendListener = null
    }

    fun setSendListener(transferSendListener: TransferSendListener) {
        sendListener = transferSendListener
    }

    fun clearReceiveListener() {
        receiveListener = null
    }

    fun setReceiveListener(transferReceiveListener: TransferReceiveListener) {
        receiveListener = transferReceiveListener
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    fun getTag() = tag

    /**
     * Every callback has an empty default, so implementers override only the events they need.
     */
    interface TransferSendListener {
        fun onStarted() {}
        fun onCompleted() {}
        fun onStopped() {}
        fun onCanceled() {}
        fun onProgress(file: FileExploreFile, progress: Long) {}
        fun onFileStarted(file: FileExploreFile) {}
        fun onError(msg: String) {}
        fun onStatusChanged(msg: String) {}
    }

    interface TransferReceiveListener {
        fun onStarted() {}
        fun onCompleted() {}
        fun onStopped() {}
        fun onCanceled() {}
        fun onProgress(file: FileExploreFile, progress: Long) {}
        fun onFileStarted(file: FileExploreFile) {}
        fun onError(msg: String) {}
        fun onStatusChanged(msg: String) {}

    }

    data class AppInfo(
        val name: String,
        val sourceDir: String,
        val appSize: Long,
    )

    suspend fun downloadFiles(
        fromNodes: List<FileExploreFile>,
        maxConnection: Int,
    ) {
        /**
         * Files of size zero are dropped; if nothing is left, return before touching the mutex, so
         * an all-empty list never blocks another transfer.
         */
        val fixedFiles = fromNodes.filter {
            return@filter it.size > 0
        }
        if (fixedFiles.isEmpty()) {
            return
        }
        // Another transfer is already running
        if (fileTransferMutex.isLocked) return
        /**
         * The lock is taken only after the isLocked check, and the delay and address lookup run
         * while it is held.
         */
        fileTransferMutex.lock()
        delay(150)
        val hostAddress = PeersConnect.remoteAddress
        val downloadPath = Settings.getDownloadDir()
            .await()
        startDown(
            hostAddress,
            fixedFiles,
            File(downloadPath),
            maxConnection,
        ) { }
        /**
         * startDown only launches a coroutine and returns, so the lock covers setup up to the
         * launch, not the transfer itself.
         */
        fileTransferMutex.unlock()
    }

    /**
     * Initial state has no file, zero progress and an empty speed string.
     */
    data class FileTransferDialogState(
        val transferFile: Optional<FileExploreFile> = Optional.empty<FileExploreFile>(),
        val process: Long = 0L,
        val speedString: String = ""
    )

    fun sendApk(
        activity: Activity,
        root: Boolean,
        files: MutableList<AppInfo>
    ) {
        /**
         * Any error is turned into Unit, so subscribers always see success.
         */
        rxSingle(Dispatchers.IO) {
        }
            .onErrorResumeNext {
                Single.just(Unit)
            }
            .bindLife()
    }

    fun sendFile(activity: Activity, root: Boolean, files: MutableList<File>) {
        rxSingle(Dispatchers.IO) {
        }
            .onErrorResumeNext {
                Single.just(Unit)
            }
            .bindLife()
    }

    suspend fun sendSenderFiles(
        files: List<kb.a_2>
    ) {
        if (files.isEmpty()) return
        if (fileTransferMutex.isLocked) return
        fileTransferMutex.lock()
        // startSend is entered on the main dispatcher; its body runs in its own IO scope.
        withContext(Dispatchers.Main) {
            startSend(files, PeersConnect.remoteAddress) { }
        }
        fileTransferMutex.unlock()
    }

    private fun startSend(
        files: List<kb.a_2>,
        remoteInetAddress: InetAddress,
        callback: (TransferResult) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {

        }


    }

    fun startDown(
        remoteIp: InetAddress,
        downloadFiles: List<FileExploreFile>,
        saveDir: File,
        maxConnection: Int,
        callback: (TransferResult) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {

        }
    }

    /**
     * Does nothing for either field that is currently null.
     */
    fun cancelDownload() {
        downloader.get()?.apply {
            s()
        }
        downloadSpeedCalculator.get()?.apply {
            v()
        }
    }

    fun cancelSend() {
        sender.get()?.apply {
            x()
        }
        sendSpeedCalculator.get()?.apply {
            v()
        }
    }

    fun clearImageCaches(activity: Activity) {
        val imageCaches = Paths.get(activity.cacheDir.toString(), "image_cache")
        // Only direct entries are removed. deleteIfExists throws DirectoryNotEmptyException for a
        // subdirectory that still has content.
        if (Files.exists(imageCaches) && Files.isDirectory(imageCaches)) {
            Files.list(imageCaches)
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /**
     * The image_cache directory is not created here. If it is missing, the output stream fails and
     * null is returned. A copy takes the source's name, so files with the same name overwrite each
     * other.
     */
    fun cacheImageFile(file: File, context: Context): File? {
        var targetFile: File? = null
        try {
            val sourcePath = context.cacheDir.absolutePath + File.separator + "image_cache"
            targetFile = File(sourcePath, file.name)
            FileInputStream(file).use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
        return targetFile
    }

}
