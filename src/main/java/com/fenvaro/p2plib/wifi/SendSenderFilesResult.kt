package com.fenvaro.p2plib.wifi

import files.SenderFile

/**
 * Hands the local file list and this device's address to PeersSendDown.startSend.
 */
fun sendSenderFilesResult(localFiles: List<SenderFile>) {
    //发送本地文件列表
    PeersSendDown.startSend(
        localFiles,
        PeersConnect.localAddress,
        SendSenderFilesResultCallback
    )
}
