/*
 * Runs a peer search through a BroadcastReceiver and connects to a chosen remote device. The
 * active receiver and the latest device list are kept in a shared ReceiverState. searchSever
 * builds a new receiver and stores it both in an atomic reference and in state. It then passes the
 * local and broadcast addresses to the receiver and registers a listener, which writes each device
 * list to state before calling the caller's lambda. connectServer reads the receiver back from
 * state, so a search must come first.
 */
package com.fenvaro.p2plib.wifi

import com.fenvaro.p2plib.core.RxBridge
import com.fenvaro.p2plib.core.RxBridgeImpl
import com.fenvaro.p2plib.core.Stateable
import com.fenvaro.p2plib.core.createStateable
import com.almero.tfiletransporter.transferproto.broadcastconn.BroadcastReceiver
import com.almero.tfiletransporter.transferproto.broadcastconn.a
import com.almero.tfiletransporter.transferproto.broadcastconn.b
import com.almero.tfiletransporter.transferproto.broadcastconn.c
import com.almero.tfiletransporter.transferproto.broadcastconn.d_2
import com.almero.tfiletransporter.transferproto.broadcastconn.e_2
import device.RemoteDevice
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.d1_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext

object PeersClient : Stateable<PeersClient.ReceiverState> by createStateable(PeersClient.ReceiverState()), RxBridge by RxBridgeImpl.Default() {

    /**
     * Set once a search finishes, fails or is stopped; the compareAndSet in connectServer reports
     * a missing receiver only while this is still false.
     */
    private val searchStopped = AtomicBoolean(false)
    /**
     * stopReceiver acts on this reference, not on the copy held in state.
     */
    private val currentReceiver = AtomicReference<BroadcastReceiver>(null)

    var TAG = WifiP2PApi.javaClass.simpleName

    fun searchSever(find: (List<RemoteDevice>) -> Unit) {
        CoroutineScope(d1_2.c()).launch {
            stopReceiver()
            val receiver = BroadcastReceiver(com.fenvaro.p2plib.utils.DeviceUtils.getDeviceInfo(), support.ReceiverSupport)
            currentReceiver.get()?.o()
            currentReceiver.set(receiver)

            // Awaited before going on, so a later connectServer reads this receiver from state.
            updateState2 { it.copy(receiver = Optional.of(receiver)) }.await()

            // If getting either address or calling b throws, the search is marked stopped and no
            // listener is registered.
            kotlin.runCatching {
                withContext(d1_2.c()) {
                    val address = PeersConnect.getLocalAddress()
                    val broadcastAddress = network.AddressUtils.getBroadcastAddress(PeersConnect.getLocalAddress()).first
                    receiver.b(address, broadcastAddress)
                }
            }.exceptionOrNull()?.also {
                searchStopped.compareAndSet(false, true)
                return@launch
            }

            receiver.c(object : d_2 {
                override fun a(remoteDevice: RemoteDevice) {
                }

                // State is updated before find runs, so find sees the same list that state now
                // holds.
                override fun b(remoteDevices: List<RemoteDevice>) {
                    CoroutineScope(d1_2.e()).launch {
                        updateState2 { it.copy(remoteDevices = remoteDevices) }.await()
                        find(remoteDevices)
                    }
                }

                override fun c(state: e_2) {
                }
            })
            receiver.c();
            searchStopped.compareAndSet(false, true)
        }
    }

    /**
     * 连接到服务器，连接成功则停止当前服务
     */
    fun connectServer(remoteDevice: RemoteDevice, simpleCallback: callback.SimpleCallback<RemoteDevice>) {
        rxSingle(d1_2.c()) {
            // The receiver comes from state, not currentReceiver; an empty Optional becomes null.
            val  value = getState().X3(ReceiverExtractor).v2().await()
            val receiver = optional.OptionalUtils.getOrNull(value)
            if( receiver == null){
                if (searchStopped.compareAndSet(false, true)) {
                    simpleCallback.onError("Receiver is null")
                }
                stopReceiver()
                return@rxSingle
            }
            // Only whether a throws decides the outcome: success reports the device and then stops
            // the receiver, while failure reports an error without stopping it.
            val kk = runCatching {
                receiver.a(remoteDevice.remoteAddresses.address)
            }
            if (kk.isSuccess) {
                simpleCallback.onSuccess(remoteDevice)
                stopReceiver()
            }
            if (kk.isFailure) {
                simpleCallback.onError("Please check the network!")
            }
        }.bindLife()
    }

    /**
     * 停止接收方
     */
    fun stopReceiver() {
        PeersClient.currentReceiver.get()?.o()
        PeersClient.searchStopped.compareAndSet(false,true)
    }

    data class ReceiverState(
        val receiver: Optional<BroadcastReceiver> = Optional.empty(),
        val remoteDevices: List<RemoteDevice> = emptyList()
    ) {
        override fun toString(): String =
            "BroadcastReceiverDialogState(receiver=$receiver, remoteDevices=$remoteDevices)"
    }
}
