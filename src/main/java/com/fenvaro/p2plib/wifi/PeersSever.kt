/*
 * Advertises this device with a BroadcastSender on an IO coroutine and reports the first outcome,
 * a connecting RemoteDevice or an error, to one SimpleCallback. The finished flag, the current
 * callback and the current sender are shared by every call. Each createServer call re-arms the
 * flag, replaces the callback and calls r() on any earlier sender. Results from an older launch
 * are dropped by comparing against the callback it started with.
 */
package com.fenvaro.p2plib.wifi

import callback.SimpleCallback
import com.fenvaro.p2plib.utils.getDeviceName
import com.almero.tfiletransporter.transferproto.broadcastconn.BroadcastSender
import com.almero.tfiletransporter.transferproto.broadcastconn.a
import com.almero.tfiletransporter.transferproto.broadcastconn.b
import com.almero.tfiletransporter.transferproto.broadcastconn.h_2
import com.almero.tfiletransporter.transferproto.broadcastconn.i_2
import config.SenderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import device.RemoteDevice
import network.getAddressAndMask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object PeersSever {
    var tag = WifiP2PApi.javaClass.simpleName

    /**
     * Guards both report paths so only one outcome per round reaches the callback, even across
     * threads.
     */
    private val finished = AtomicBoolean(false)
    private var callback: SimpleCallback<RemoteDevice>? = null
    private val senderRef = AtomicReference<BroadcastSender?>(null)

    private fun reportError(message: String) {
        if (finished.compareAndSet(false, true)) callback?.onError(message)
    }

    private fun reportSuccess(remoteDevice: RemoteDevice) {
        if (finished.compareAndSet(false, true)) callback?.onSuccess(remoteDevice)
    }

    fun cancel() {
        // Reporting first sets finished, so a later error from the launched block is ignored.
        reportError("User canceled.")
        senderRef.get()?.r()
    }

    fun createServer(simpleCallback: SimpleCallback<RemoteDevice>) {
        // Re-arms reporting for a new round; if already false, nothing changes.
        finished.compareAndSet(true, false)
        senderRef.get()?.r()
        this.callback = simpleCallback

        CoroutineScope(Dispatchers.IO).launch {
            //1.建立服务端并广播服务器信息
            val sender = BroadcastSender(getDeviceName(), SenderConfig)
            senderRef.set(sender)
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    val broadcastAddress = PeersConnect.getLocalAddress()
                    val (_, netMask) = getAddressAndMask(PeersConnect.getLocalAddress())
                    sender.a(broadcastAddress, netMask)
                }
            }.apply {
                exceptionOrNull()?.let {
                    // Skips errors from a launch whose callback a newer createServer call has
                    // replaced.
                    if (callback === simpleCallback) reportError(it.message ?: "")
                }
            }.map {
                //2.监听客户端请求连接
                sender.c(object : h_2 {
                    override fun a(remoteDevice: RemoteDevice) {
                        if (callback === simpleCallback) reportSuccess(remoteDevice)
                    }

                    override fun b(state: i_2) {
                    }
                })
                // After b() returns, "Connection closed." is reported, but it is dropped if a
                // device was already reported.
                sender.b()
                if (callback === simpleCallback) reportError("Connection closed.")
            }
        }
    }
}
