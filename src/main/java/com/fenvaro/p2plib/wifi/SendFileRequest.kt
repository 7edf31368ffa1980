package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.setting.Settings
import com.fenvaro.p2plib.utils.FileUtils
import com.almero.tfiletransporter.transferproto.fileexplore.h
import kotlinx.coroutines.rx3.await
import sender.SendItem
import logging.Logger
import java.io.File

private suspend fun sendFileRequest(files: List<File>): Any {
    val senderFiles = mutableListOf<SendItem>()
    files.forEach {
        // Directories and missing paths are skipped, so only regular files are sent.
        if (it.isFile) {
            senderFiles.add(
                SendItem(
                    sourceFile = it,
                    fileInfo = FileUtils.exploreFileOf(it)
                )
            )
        }
    }
    // Returns Unit without contacting the peer when no regular files remain.
    if (senderFiles.isEmpty()) {
        Logger.error(PeersSendDown.TAG, "Selected files is empty.")
        return Unit
    }
    // Errors are caught here, so a failed request never throws to the caller.
    val requestExploreResult = runCatching {
        val requestFileExplore = PeersFileExplore.fileExplore
        requestFileExplore.h(
            senderFiles.map { it.fileInfo },
            Settings.transferFileMaxConnection().await()
        )
    }
    if (requestExploreResult.isSuccess) {
        Logger.info(PeersSendDown.TAG, "Request send image success")
        PeersSendDown.sendSenderFiles(senderFiles)
    }
    requestExploreResult.exceptionOrNull()?.let {
        Logger.error(PeersSendDown.TAG, "Request send image fail.")
    }
    // Returns the Result wrapper itself on success or failure, not its value.
    return requestExploreResult
}
