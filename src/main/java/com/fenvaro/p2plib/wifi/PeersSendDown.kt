package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.dialog.SendResult
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.filetransfer.FileSender
import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import com.almero.tfiletransporter.transferproto.filetransfer.c_2
import com.almero.tfiletransporter.transferproto.filetransfer.d_2
import ext.getOrNull
import format.toSizeString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.rxSingle
import logging.AndroidLog
import model.SenderFile
import java.net.InetAddress
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * As an object, every call to startSend shares this one IO-backed scope and the same state.
 */
object PeersSendDown : CoroutineScope by CoroutineScope(Dispatchers.IO), Stateable<PeersSendDown.SendState>, RxLifeCycle {

    private val fileTransferingSender: AtomicReference<FileSender?> = AtomicReference<FileSender?>(null)
    val fileSender: AtomicReference<FileSender?> = AtomicReference<FileSender?>(null)
    val fileTransferSpeedCalculator: AtomicReference<SpeedCalculator?> = AtomicReference<SpeedCalculator?>(null)

    // Set once the result callback has been delivered for the current transfer.
    val resultDelivered: AtomicBoolean = AtomicBoolean(false)

    private var sendListener: SendListener? = null

    fun startSend(
        files: List<SenderFile>,
        ip: InetAddress,
        callback: (SendResult) -> Unit
    ) {
        launch {
            val sender = FileSender(files, ip, log = AndroidLog)
            fileTransferingSender.get()?.x()
            fileSender.set(sender)
            val calculator = SpeedCalculator()
            calculator.c { _, speedString ->
                updateState { it.copy(speedString = speedString) }.bindLife()
            }
            fileTransferSpeedCalculator.set(calculator)
            sender.c(object : c_2 {

                override fun a(file: FileExploreFile) {
                    sendListener?.onEndFile(file)
                }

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

                override fun c(errorType: d_2) {

                    // Only the a_2, c_2, b_2 and e_2 branches deliver a result; d_3 and f_2 just
                    // notify the listener.
                    if (errorType == d_2.d_3) {
                        sendListener?.onNotExecute()
                    } else if (errorType == d_2.f_2) {
                        sendListener?.onStarted()
                        calculator.s()
                    } else if (errorType == d_2.a_2) {
                        sendListener?.onCanceled()
                        // compareAndSet lets only the first terminal event (cancel, finish, local
                        // or remote error) invoke the callback; later ones see true and skip it
                        // while the flag stays set.
                        if (resultDelivered.compareAndSet(false, true)) {
                            callback(SendResult.Canceled)
                        }
                    } else if (errorType == d_2.c_2) {
                        sendListener?.onFinished()
                        calculator.v()
                        if (resultDelivered.compareAndSet(false, true)) {
                            callback(SendResult.Finished)
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    } else if (errorType is d_2.b_2) {
                        sendListener?.onError(errorType.a)
                        calculator.v()
                        if (resultDelivered.compareAndSet(false, true)) {
                            callback(SendResult.Error(errorType.a))
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    } else if (errorType is d_2.e_2) {
                        sendListener?.onRemoteError(errorType.a)
                        calculator.v()
                        if (resultDelivered.compareAndSet(false, true)) {
                            // The prefix lets the caller tell a peer-side failure from a local
                            // one, since both arrive as SendResult.Error.
                            callback(SendResult.Error("Remote error: " + errorType.a))
                        }
                        rxSingle(Dispatchers.IO) { }.bindLife()
                    }
                }

                override fun d(transferFile: FileExploreFile) {
                    calculator.q()
                    // A new file replaces the whole state, so progress restarts at 0 and
                    // speedString falls back to "" until the calculator reports again.
                    updateState {
                        SendState(Optional.of(transferFile), 0L)
                    }.bindLife()
                }
            })
            sender.K()
            renderStateNewCoroutine({ it.transferFile to it.process }) { (transferFile, process) ->
                val file = transferFile.getOrNull()
                if (file != null) {
                    // Multiplying by 100 before dividing keeps integer precision: 512 of 2048
                    // bytes gives 100 * 512 / 2048 = 25, while 512 / 2048 * 100 would give 0. A
                    // zero-size file yields 0 instead of dividing by zero.
                    val percent = if (file.size > 0) 100L * process / file.size else 0L
                    process.toSizeString()
                    file.size.toSizeString()
                }
            }.bindJob()
            renderStateNewCoroutine({ it.speedString }) { }.bindJob()
        }
    }

    interface SendListener {
        fun onEndFile(file: FileExploreFile)

        fun onProgress(file: FileExploreFile, process: Long)

        fun onNotExecute()

        fun onStarted()

        fun onCanceled()

        fun onFinished()

        fun onError(msg: String)

        fun onRemoteError(msg: String)
    }

    /**
     * process is compared against the file size in bytes, so it counts bytes of transferFile sent
     * so far.
     */
    data class SendState(
        val transferFile: Optional<FileExploreFile>,
        val process: Long,
        val speedString: String = ""
    )

}
