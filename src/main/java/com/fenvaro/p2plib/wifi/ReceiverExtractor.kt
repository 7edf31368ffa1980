/*
 * Maps a PeersClient.ReceiverState to its Optional receiver; connectServer uses it to get the
 * receiver from state.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.broadcastconn.BroadcastReceiver
import java.util.Optional
import xb.o_2

object ReceiverExtractor : o_2<PeersClient.ReceiverState, Optional<BroadcastReceiver>> {
    override fun apply(it: PeersClient.ReceiverState): Optional<BroadcastReceiver> {
        return it.receiver
    }
}
