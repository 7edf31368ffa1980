/*
 * Reads the formatted speed text that SendSpeedListener stores in the dialog state.
 */
package com.fenvaro.p2plib.wifi

val TransferSpeedSelector: (PeersSendDown.FileTransferDialogState) -> String = {
    it.speedString
}
