/*
 * Reads the transfer file from the dialog state as an Optional, which may be empty.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import java.util.Optional

val TransferFileSelector: (PeersSendDown.FileTransferDialogState) -> Optional<FileExploreFile> = {
    it.transferFile
}
