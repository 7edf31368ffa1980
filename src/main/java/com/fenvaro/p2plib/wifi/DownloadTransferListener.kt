package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.dialog.DialogState
import com.fenvaro.p2plib.utils.toMediaType
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import com.almero.tfiletransporter.transferproto.filetransfer.c_2
import com.almero.tfiletransporter.transferproto.filetransfer.d_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxCompletable
import java.io.File

/**
 * Forwards download events to PeersSendDown.receiveListener, which may be null, and to the speed
 * calculator.
 */
class DownloadTransferListener(
    private val calculator: SpeedCalculator,
    private val stateCallback: (DialogState) -> Unit,
    private val outputFile: File
) : c_2 {
    override fun b(file: FileExploreFile, process: Long) {
        PeersSendDown.receiveListener?.onProgress(file, process)
        calculator.x(process)
        // Each progress event makes its own task, registered with PeersSendDown so it can be
        // disposed with the rest.
        PeersSendDown.addDisposable(rxCompletable { progressUpdateTask(process) })
    }

    override fun c(status: d_2) {
        when (status) {
            d_2.f_2 -> {
                PeersSendDown.receiveListener?.onStarted()
                calculator.s()
            }
            // A stop only notifies the listener: the calculator and stateCallback are left
            // untouched.
            d_2.d_3 -> {
                PeersSendDown.receiveListener?.onStopped()
            }
            d_2.a_2 -> {
                PeersSendDown.receiveListener?.onCanceled()
                calculator.v()
                // Shared flag: only the first of cancel, complete, error or remote error reaches
                // stateCallback; later ones are dropped while it stays set.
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
                // Follow-up work goes to Dispatchers.IO, after the dialog state has been reported.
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

    override fun d(file: FileExploreFile) {
        calculator.q()
        PeersSendDown.addDisposable(rxCompletable { startFileTask(file) })
    }

    override fun a(file: FileExploreFile) {
        PeersSendDown.receiveListener?.onFileStarted(file)
        val res = file.name.toMediaType()
        // Files whose name yields no media type skip endFileTask.
        if (res != null) {
            rxCompletable { endFileTask(outputFile, file, res) }.apply {
                PeersSendDown.addDisposable(this)
            }
        }
    }
}
