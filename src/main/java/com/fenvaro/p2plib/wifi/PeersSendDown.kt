/*
 * Runs peer-to-peer file transfers in both directions from one shared singleton: it sends local
 * files or app packages to the connected peer, and it downloads files that the peer offers.
 * Outgoing requests go through sendApkRequest or sendFileRequest, which ask the peer through
 * PeersFileExplore and then hand SenderFile lists to sendSenderFiles and startSend. Downloads go
 * from downloadFiles to startDown and StartDownRoutine, whose DownloadTransferListener turns
 * downloader events into listener calls and a one-time result. Both directions share the dialog
 * state, the listeners, a mutex, and atomic slots that hold the active FileSender or
 * FileDownloader and its SpeedCalculator.
 */
package com.fenvaro.p2plib.wifi

import android.app.Activity
import android.content.Context
import com.fenvaro.p2plib.core.RxBridge
import com.fenvaro.p2plib.core.RxBridgeImpl
import com.fenvaro.p2plib.core.Stateable
import com.fenvaro.p2plib.core.createStateable
import com.fenvaro.p2plib.dialog.DialogState
import com.fenvaro.p2plib.dialog.SendResult
import com.fenvaro.p2plib.setting.Settings
import com.fenvaro.p2plib.utils.FileUtils
import com.fenvaro.p2plib.utils.toMediaType
import com.almero.tfiletransporter.transferproto.fileexplore.h
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.filetransfer.FileDownloader
import com.almero.tfiletransporter.transferproto.filetransfer.FileSender
import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import com.almero.tfiletransporter.transferproto.filetransfer.c_2
import com.almero.tfiletransporter.transferproto.filetransfer.d_2
import format.toSizeString
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.sync.Mutex
import logging.AndroidLog
import logging.Logger
import model.SenderFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.optionals.getOrNull

/**
 * Storage of FileTransferDialogState is delegated to createStateable, and Rx and job lifetime
 * tracking to RxBridgeImpl. updateState, bindLife, bindJob, addJob, addDisposable and collectState
 * used below are reached through these delegated interfaces.
 */
object PeersSendDown :
    Stateable<PeersSendDown.FileTransferDialogState> by createStateable(PeersSendDown.FileTransferDialogState()),
    RxBridge by RxBridgeImpl() {

    /**
     * Every notification goes through a safe call, so events are dropped when no listener is set.
     * receiveListener is internal because DownloadTransferListener reads it directly.
     */
    private var sendListener: TransferSendListener? = null
    internal var receiveListener: TransferReceiveListener? = null
    /**
     * Used as the Logger tag by the request functions; it keeps the WifiP2PApi simple class name
     * until setTag replaces it.
     */
    private var tag: String = WifiP2PApi::class.java.simpleName
    /**
     * Holds the newest FileSender so that cancelSend and the next startSend can reach it.
     */
    private val sender: AtomicReference<FileSender?> by lazy { AtomicReference(null) }
    private val sendSpeedCalculator: AtomicReference<SpeedCalculator?> by lazy {
        AtomicReference(null)
    }
    /**
     * Lets only the first terminal status of a send invoke its callback; startSend resets it to
     * false for each new send.
     */
    private val sendHasInvokeCallback: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    /**
     * These download slots are internal because StartDownRoutine and DownloadTransferListener read
     * and replace them.
     */
    internal val downloadSpeedCalculator: AtomicReference<SpeedCalculator?> by lazy {
        AtomicReference(null)
    }
    internal val downloadHasInvokeCallback: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    internal val downloader: AtomicReference<FileDownloader?> by lazy { AtomicReference(null) }
    /**
     * One mutex is shared by downloadFiles and sendSenderFiles, so a send request and a download
     * request also turn each other away.
     */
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
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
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

    /**
     * sourceDir is opened as the file to send, and name becomes the sent name with ".apk" appended
     * by sendApkRequest.
     */
    data class AppInfo(
        val name: String,
        val sourceDir: String,
        val appSize: Long,
    )

    /**
     * Downloads the given remote entries into the configured download directory from
     * PeersConnect.remoteAddress, using up to maxConnection connections.
     */
    suspend fun downloadFiles(
        fromNodes: List<FileExploreFile>,
        maxConnection: Int,
    ) {
        /**
         * Entries with size 0 or less are dropped, e.g. sizes 10, 0 and 5 leave two files; if none
         * remain, the mutex is never touched.
         */
        val fixedFiles = fromNodes.filter {
            return@filter it.size > 0
        }
        if (fixedFiles.isEmpty()) {
            return
        }
        // Another transfer is already running
        if (fileTransferMutex.isLocked) return
        fileTransferMutex.lock()
        try {
        delay(150)
        val hostAddress = PeersConnect.remoteAddress
        // The directory comes from an Rx value in Settings; awaiting it suspends this coroutine
        // instead of blocking.
        val downloadPath = Settings.getDownloadDir()
            .await()
        // startDown returns once its coroutine is launched, and the empty lambda discards the
        // DialogState result.
        startDown(
            hostAddress,
            fixedFiles,
            File(downloadPath),
            maxConnection,
        ) { }
        } finally {
            fileTransferMutex.unlock()
        }
    }

    /**
     * process is the byte count of transferFile done so far, and speedString is the text the send
     * speed calculator reports.
     */
    data class FileTransferDialogState(
        val transferFile: Optional<FileExploreFile> = Optional.empty<FileExploreFile>(),
        val process: Long = 0L,
        val speedString: String = ""
    )

    /**
     * Runs sendApkRequest on the IO dispatcher and ties the subscription to the object's lifetime
     * with bindLife.
     */
    fun sendApk(
        activity: Activity,
        root: Boolean,
        files: MutableList<AppInfo>
    ) {
        rxSingle(Dispatchers.IO) {
            sendApkRequest(files)
        }
            .onErrorResumeNext {
                Single.just(Unit)
            }
            .bindLife()
    }

    /**
     * Same pipeline as sendApk, but it builds the request from plain files through
     * sendFileRequest.
     */
    fun sendFile(activity: Activity, root: Boolean, files: MutableList<File>) {
        rxSingle(Dispatchers.IO) {
            sendFileRequest(files)
        }
            .onErrorResumeNext {
                Single.just(Unit)
            }
            .bindLife()
    }

    suspend fun sendSenderFiles(
        files: List<SenderFile>
    ) {
        // An empty list or a held mutex makes this return at once without sending.
        if (files.isEmpty()) return
        if (fileTransferMutex.isLocked) return
        fileTransferMutex.lock()
        try {
        // startSend is called on the Main context, but it launches its own IO coroutine for the
        // work.
        withContext(Dispatchers.Main) {
            startSend(files, PeersConnect.remoteAddress) { }
        }
        } finally {
            fileTransferMutex.unlock()
        }
    }

    /**
     * Builds a FileSender for the peer, wires its events into the listener, the state and the
     * speed calculator, and then calls K() on it.
     */
    fun startSend(
        files: List<SenderFile>,
        ip: InetAddress,
        callback: (SendResult) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val sender = FileSender(files, ip, log = AndroidLog)
            // x() is called on the previous sender before the slot is overwritten, so only the
            // newest sender is held.
            PeersSendDown.sender.get()?.x()
            PeersSendDown.sender.set(sender)
            val calculator = SpeedCalculator()
            // Each speed update from the calculator is written into the speedString of the dialog
            // state.
            calculator.c { _, speedString ->
                updateState { it.copy(speedString = speedString) }.bindLife()
            }
            sendSpeedCalculator.set(calculator)
            // Reset here so that this send can deliver its own single result.
            sendHasInvokeCallback.set(false)
            sender.c(object : c_2 {

                override fun a(file: FileExploreFile) {
                    sendListener?.onFileStarted(file)
                }

                // Each progress value goes to three places: the listener, calculator.x, and the
                // process field of the state.
                override fun b(
                    file: FileExploreFile,
                    process: Long
                ) {
                    sendListener?.onProgress(file, process)
                    calculator.x(process)
                    updateState { oldState ->
                        oldState.copy(process = process)
                    }.bindLife()
                }

                // Maps d_2 values: d_3 gives onStopped, f_2 gives onStarted, a_2 gives Canceled,
                // c_2 gives Finished, b_2 gives an Error with its message, and e_2 gives
                // onStatusChanged. Any other value is ignored.
                override fun c(errorType: d_2) {

                    if (errorType == d_2.d_3) {
                        sendListener?.onStopped()
                    } else if (errorType == d_2.f_2) {
                        sendListener?.onStarted()
                        calculator.s()
                    } else if (errorType == d_2.a_2) {
                        sendListener?.onCanceled()
                        // compareAndSet lets only the first terminal status reach the callback;
                        // for example a_2 followed by c_2 delivers only Canceled, although both
                        // listener methods still run.
                        if (sendHasInvokeCallback.compareAndSet(false, true)) {
                            callback(SendResult.Canceled)
                        }
                    } else if (errorType == d_2.c_2) {
                        sendListener?.onCompleted()
                        calculator.v()
                        if (sendHasInvokeCallback.compareAndSet(false, true)) {
                            callback(SendResult.Finished)
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    } else if (errorType is d_2.b_2) {
                        sendListener?.onError(errorType.a)
                        calculator.v()
                        if (sendHasInvokeCallback.compareAndSet(false, true)) {
                            callback(SendResult.Error(errorType.a))
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    } else if (errorType is d_2.e_2) {
                        sendListener?.onStatusChanged(errorType.a)
                        calculator.v()
                        if (sendHasInvokeCallback.compareAndSet(false, true)) {
                            // The listener gets the raw text, but the callback gets a prefixed
                            // one, e.g. "timeout" becomes "Remote error: timeout".
                            callback(SendResult.Error("Remote error: " + errorType.a))
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    }
                }

                // The state is replaced by a fresh object, not copied, so process returns to 0 and
                // speedString returns to its default for each new file.
                override fun d(transferFile: FileExploreFile) {
                    calculator.q()
                    updateState {
                        FileTransferDialogState(Optional.of(transferFile), 0L)
                    }.bindLife()
                }
            })
            sender.K()
            // Watches the current file and progress together; the percentage uses integer
            // division, so 512 of 2048 gives 25 and 1 of 3 gives 33, and a zero size gives 0.
            renderStateNewCoroutine({ it.transferFile to it.process }) { (transferFile, process) ->
                val file = transferFile.getOrNull()
                if (file != null) {
                    val percent = if (file.size > 0) 100L * process / file.size else 0L
                    process.toSizeString()
                    file.size.toSizeString()
                }
            }.bindJob()
            renderStateNewCoroutine({ it.speedString }) { }.bindJob()
        }
    }

    /**
     * run is a member extension of StartDownRoutine on CoroutineScope. with() supplies the routine
     * as the dispatch receiver and launch supplies the scope as the extension receiver, and both
     * are needed to call it.
     */
    fun startDown(
        remoteIp: InetAddress,
        downloadFiles: List<FileExploreFile>,
        saveDir: File,
        maxConnection: Int,
        callback: (DialogState) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            with(StartDownRoutine(maxConnection, saveDir, downloadFiles, remoteIp, this@PeersSendDown, callback)) {
                run()
            }
        }
    }

    /**
     * Calls s() on the downloader and v() on its calculator when they are present; when no
     * download has started, this does nothing.
     */
    fun cancelDownload() {
        downloader.get()?.apply {
            s()
        }
        downloadSpeedCalculator.get()?.apply {
            v()
        }
    }

    /**
     * The send-side counterpart: it calls x() on the sender and v() on its calculator when they
     * are present.
     */
    fun cancelSend() {
        sender.get()?.apply {
            x()
        }
        sendSpeedCalculator.get()?.apply {
            v()
        }
    }

    /**
     * Deletes only the direct entries of cacheDir/image_cache. A non-empty subdirectory makes
     * Files.deleteIfExists throw DirectoryNotEmptyException.
     */
    fun clearImageCaches(activity: Activity) {
        val imageCaches = Paths.get(activity.cacheDir.toString(), "image_cache")
        if (Files.exists(imageCaches) && Files.isDirectory(imageCaches)) {
            Files.list(imageCaches)
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /**
     * Copies the file into cacheDir/image_cache under its own name and replaces any file with that
     * name. A missing directory or any other exception prints the stack trace and returns null.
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

/**
 * Builds one SenderFile for each app whose sourceDir can be read; for example, name "Notes" is
 * sent as "Notes.apk" with appSize as its size and the current time as its timestamp.
 */
private suspend fun sendApkRequest(apps: List<PeersSendDown.AppInfo>) {
    val senderFiles = apps.mapNotNull { appInfo: PeersSendDown.AppInfo ->
        val sourceFile = File(appInfo.sourceDir)
        if (sourceFile.canRead()) {
            val appName = "${appInfo.name}.apk"
            SenderFile(
                sourceFile = sourceFile,
                fileInfo = FileExploreFile(
                    appName,
                    appInfo.sourceDir,
                    appInfo.appSize,
                    System.currentTimeMillis()
                )
            )
        } else {
            null
        }
    }
    // If no app file can be read, nothing is requested from the peer.
    if (senderFiles.isEmpty()) {
        return
    }
    // runCatching also catches failures from awaiting the connection setting, not only failures
    // from h.
    val requestExploreResult = runCatching {
        val requestFileExplore = PeersFileExplore.fileExplore
        requestFileExplore.h(
            senderFiles.map { it.fileInfo },
            Settings.transferFileMaxConnection().await()
        )
    }
    requestExploreResult.exceptionOrNull()?.let {
        Logger.error(PeersSendDown.getTag(), "Request send apps fail: $it", it)
    }
    // The send starts only after the peer request succeeds; on failure, only the error is logged.
    if (requestExploreResult.isSuccess) {
        val resp = requestExploreResult.getOrNull()
        Logger.info(PeersSendDown.getTag(), "Request send apps success: $resp")
        PeersSendDown.sendSenderFiles(senderFiles)
    }
}

/**
 * Keeps only regular files, so directories and missing paths are skipped. It returns Unit when
 * nothing is left, and otherwise returns the Result of the peer request, which sendFile discards.
 */
private suspend fun sendFileRequest(files: List<File>): Any {
    val senderFiles = mutableListOf<SenderFile>()
    files.forEach {
        if (it.isFile) {
            senderFiles.add(
                SenderFile(
                    sourceFile = it,
                    fileInfo = FileUtils.exploreFileOf(it)
                )
            )
        }
    }
    if (senderFiles.isEmpty()) {
        Logger.error(PeersSendDown.getTag(), "Selected files is empty.")
        return Unit
    }
    val requestExploreResult = runCatching {
        val requestFileExplore = PeersFileExplore.fileExplore
        requestFileExplore.h(
            senderFiles.map { it.fileInfo },
            Settings.transferFileMaxConnection().await()
        )
    }
    // Success leads to sendSenderFiles, while failure is only logged by the check that follows.
    if (requestExploreResult.isSuccess) {
        Logger.info(PeersSendDown.getTag(), "Request send image success")
        PeersSendDown.sendSenderFiles(senderFiles)
    }
    requestExploreResult.exceptionOrNull()?.let {
        Logger.error(PeersSendDown.getTag(), "Request send image fail.")
    }
    return requestExploreResult
}

/**
 * Holds the inputs for one download; down is the singleton whose slots and job tracking the
 * routine uses.
 */
class StartDownRoutine(
    private val limit: Int,
    private val outputFile: File,
    private val files: List<FileExploreFile>,
    private val address: InetAddress,
    private val down: PeersSendDown,
    private val stateCallback: (DialogState) -> Unit
) {
    /**
     * Creates the FileDownloader, installs it together with a new calculator, attaches the
     * listener before calling J(), and then starts three state collectors.
     */
    suspend fun CoroutineScope.run() {
        val downloader = FileDownloader(
            outputFile,
            files,
            address,
            limit.toLong(),
            log = AndroidLog
        )

        // s() is called on the previous downloader before it is replaced, matching what startSend
        // does for senders.
        down.downloader.get()?.s()
        down.downloader.set(downloader)

        // Speed reports from this calculator go to StartDownSpeedListener, not into the dialog
        // state as on the send side.
        val reportSendSpeedCalculator = SpeedCalculator()
        reportSendSpeedCalculator.c(
            StartDownSpeedListener()
        )
        down.downloadSpeedCalculator.set(reportSendSpeedCalculator)

        downloader.c(
            DownloadTransferListener(
                calculator = reportSendSpeedCalculator,
                stateCallback = stateCallback,
                outputFile = outputFile
            )
        )

        downloader.J()

        // The collectors run in the routine's scope, and addJob records them with the singleton.
        down.addJob(
            down.collectState(
                this,
                TransferFileSelector
            ) { file ->
                val fileOpt = file.getOrNull()
                if (fileOpt != null) {
                    files.indexOf(fileOpt)
                    files.size
                    fileOpt.name
                }
            }
        )

        down.addJob(
            down.collectState(
                this,
                TransferProcessSelector
            ) { (fileOpt, process) ->
                val f = fileOpt.getOrNull()
                if (f != null) {
                    // Empty files have no meaningful percentage
                    val progress = if (f.size > 0) (process * 100L) / f.size else 0L
                    val processInString = process.toSizeString()
                    val fileSize = f.size.toSizeString()
                }
            }
        )

        down.addJob(
            down.collectState(
                this,
                TransferSpeedSelector
            ) { }
        )
    }
}

/**
 * Turns downloader events into receiveListener calls, calculator calls, a single stateCallback
 * result, and follow-up suspend tasks. Each task is wrapped in rxCompletable and registered with
 * addDisposable.
 */
class DownloadTransferListener(
    private val calculator: SpeedCalculator,
    private val stateCallback: (DialogState) -> Unit,
    private val outputFile: File
) : c_2 {
    /**
     * Each progress value is reported to the listener, passed to calculator.x, and handed to
     * onProgressUpdate.
     */
    override fun b(file: FileExploreFile, process: Long) {
        PeersSendDown.receiveListener?.onProgress(file, process)
        calculator.x(process)
        PeersSendDown.addDisposable(rxCompletable { onProgressUpdate(process) })
    }

    /**
     * Uses the same mapping as the send side, but the results are DialogState values and each
     * terminal case launches its own follow-up task on IO.
     */
    override fun c(status: d_2) {
        when (status) {
            d_2.f_2 -> {
                PeersSendDown.receiveListener?.onStarted()
                calculator.s()
            }
            // d_3 only notifies the listener; it neither stops the calculator nor delivers a
            // result.
            d_2.d_3 -> {
                PeersSendDown.receiveListener?.onStopped()
            }
            d_2.a_2 -> {
                PeersSendDown.receiveListener?.onCanceled()
                calculator.v()
                // The shared downloadHasInvokeCallback flag lets only the first terminal status
                // reach stateCallback.
                if (PeersSendDown.downloadHasInvokeCallback.compareAndSet(false, true)) {
                    stateCallback(DialogState.Canceled)
                }
            }
            d_2.c_2 -> {
                PeersSendDown.receiveListener?.onCompleted()
                calculator.v()
                if (PeersSendDown.downloadHasInvokeCallback.compareAndSet(false, true)) {
                    stateCallback(DialogState.Completed)
                }
                PeersSendDown.addDisposable(
                    rxCompletable(Dispatchers.IO) {
                        PeersSendDown.newStateTask()
                    }
                )
            }
            is d_2.b_2 -> {
                PeersSendDown.receiveListener?.onError(status.a)
                calculator.v()
                if (PeersSendDown.downloadHasInvokeCallback.compareAndSet(false, true)) {
                    stateCallback(DialogState.Failed(status.a))
                }
                PeersSendDown.addDisposable(
                    rxCompletable(Dispatchers.IO) {
                        errorStateTask()
                    }
                )
            }
            is d_2.e_2 -> {
                PeersSendDown.receiveListener?.onStatusChanged(
                    status.a
                )
                calculator.v()
                if (PeersSendDown.downloadHasInvokeCallback.compareAndSet(false, true)) {
                    // For example, status text "busy" is delivered as Failed("Remote error:
                    // busy").
                    stateCallback(DialogState.Failed("Remote error: ${status.a}"))
                }
                PeersSendDown.addDisposable(
                    rxCompletable(Dispatchers.IO) {
                        remoteErrorStateTask()
                    }
                )
            }
        }
    }

    /**
     * Calls q() on the calculator when a new file begins, then runs onStartFile for that file.
     */
    override fun d(file: FileExploreFile) {
        calculator.q()
        PeersSendDown.addDisposable(rxCompletable { onStartFile(file) })
    }

    /**
     * The same a(file) event sends onFileStarted to the listener and may also launch onEndFile.
     */
    override fun a(file: FileExploreFile) {
        PeersSendDown.receiveListener?.onFileStarted(file)
        val res = file.name.toMediaType()
        // Files whose name yields no media type skip onEndFile.
        if (res != null) {
            rxCompletable { onEndFile(outputFile, file, res) }.apply {
                PeersSendDown.addDisposable(this)
            }
        }
    }
}
