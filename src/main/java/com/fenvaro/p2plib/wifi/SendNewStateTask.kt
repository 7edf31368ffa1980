package com.fenvaro.p2plib.wifi

// A new transfer state needs no further handling here
suspend fun PeersSendDown.newStateTask() {
}
