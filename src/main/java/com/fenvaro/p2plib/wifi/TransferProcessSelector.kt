/*
 * Returns the dialog state's optional transfer file paired with its Long process value, so both
 * are read together.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import java.util.Optional

val TransferProcessSelector: (PeersSendDown.FileTransferDialogState) -> Pair<Optional<FileExploreFile>, Long> =
    {
        it.transferFile to it.process
    }
