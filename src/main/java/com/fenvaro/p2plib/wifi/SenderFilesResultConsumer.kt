/*
 * Accepts a TransferDialog and ignores it, acting as a no-op callback.
 */
package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.dialog.TransferDialog

val senderFilesResultConsumer: (TransferDialog) -> Unit = {
    // Ignored.
}
