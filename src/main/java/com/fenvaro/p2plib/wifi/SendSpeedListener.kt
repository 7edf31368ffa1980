/*
 * On each speed callback, copies only the formatted speed text into PeersSendDown's state via
 * mapState, and registers the result with addDisposable.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator

class SendSpeedListener : SpeedCalculator.a_2.a_3 {
    override fun a(speed: Long, speedInString: String) {
        PeersSendDown.addDisposable(
            PeersSendDown.mapState { s ->
                s.copy(
                    speedString = speedInString
                )
            }
        )
    }

}
