/*
 * Speed callback that stores each reported speed string in the transfer-dialog state held by
 * PeersSendDown.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator

class StartDownSpeedListener : SpeedCalculator.a_2.a_3 {
    override fun a(speed: Long, speedInString: String) {
        //更新当前速度
        with(PeersSendDown) {
            // copy leaves the file and progress fields as they were.
            updateState2 { oldState ->
                oldState.copy(speedString = speedInString)
            }.subscribeSingle()
        }
    }
}
