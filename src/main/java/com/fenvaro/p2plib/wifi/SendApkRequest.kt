package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.setting.Settings
import com.almero.tfiletransporter.transferproto.fileexplore.h
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import kotlinx.coroutines.rx3.await
import sender.SendItem
import logging.Logger
import java.io.File

private suspend fun sendApkRequest(apps: List<PeersSendDown.AppInfo>) {
    val senderFiles = apps.mapNotNull { appInfo: PeersSendDown.AppInfo ->
        val sourceFile = File(appInfo.sourceDir)
        // Unreadable source files are dropped, so one bad app does not fail the whole batch.
        if (sourceFile.canRead()) {
            // The name shown to the peer is the app name plus ".apk", e.g. "Notes.apk".
            val appName = "${appInfo.name}.apk"
            SendItem(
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
    // If nothing is readable, no request is made at all.
    if (senderFiles.isEmpty()) {
        return
    }
    // A failed request is logged, not rethrown, and the files are sent only after the request
    // succeeds.
    val requestExploreResult = runCatching {
        val requestFileExplore = PeersFileExplore.fileExplore
        requestFileExplore.h(
            senderFiles.map { it.fileInfo },
            Settings.transferFileMaxConnection().await()
        )
    }
    requestExploreResult.exceptionOrNull()?.let {
        Logger.error(PeersSendDown.TAG, "Request send apps fail: $it", it)
    }
    if (requestExploreResult.isSuccess) {
        val resp = requestExploreResult.getOrNull()
        Logger.info(PeersSendDown.TAG, "Request send apps success: $resp")
        PeersSendDown.sendSenderFiles(senderFiles)
    }
}
