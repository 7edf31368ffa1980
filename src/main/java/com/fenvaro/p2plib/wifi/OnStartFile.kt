/*
 * Replaces the transfer-dialog state with the new file and zero progress, suspending until the
 * update completes.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import java.util.Optional
import kotlinx.coroutines.rx3.await

//即将传输新文件
suspend fun onStartFile(file: FileExploreFile) =
    PeersSendDown.updateState2 {
        // A new state rather than a copy, so no earlier field carries over.
        PeersSendDown.FileTransferDialogState(
            transferFile = Optional.of(file),
            process = 0L
        )
    }.await()
