package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.dialog.DialogState
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import com.almero.tfiletransporter.transferproto.filetransfer.FileDownloader
import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import format.toSizeString
import kotlinx.coroutines.CoroutineScope
import log.AndroidLog
import java.io.File
import java.net.InetAddress
import kotlin.jvm.optionals.getOrNull

class StartDownRoutine(
    private val limit: Int,
    private val outputFile: File,
    private val files: List<FileExploreFile>,
    private val address: InetAddress,
    private val down: PeersSendDown,
    private val stateCallback: (DialogState) -> Unit
) {
    suspend fun CoroutineScope.run() {
        val downloader = FileDownloader(
            outputFile,
            files,
            address,
            limit.toLong(),
            log = AndroidLog
        )

        // This must come before the set below: once the new downloader is stored, the previous one
        // can't be reached here.
        down.downloaderOf(down).get()?.s()
        down.downloader.set(downloader)

        // A fresh calculator per run, stored on down and handed to this run's listener.
        val reportSendSpeedCalculator = SpeedCalculator()
        reportSendSpeedCalculator.c(
            DownloadSpeedCallback()
        )
        down.downloadSpeedCalculator.set(reportSendSpeedCalculator)

        downloader.c(
            DownloadTransferListener(
                calculator = reportSendSpeedCalculator,
                stateCallback = stateCallback,
                outputFile = outputFile
            )
        )

        // J() is called only after the listener and calculator are in place.
        downloader.J()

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
                // Whole percent, truncated by the multiply-then-divide: 512 of 2048 bytes gives
                // 25, and 2047 of 2048 gives 99.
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
