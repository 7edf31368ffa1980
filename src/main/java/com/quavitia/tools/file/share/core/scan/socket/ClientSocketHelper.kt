/*
 * Opens the two client connections to a peer, a message socket and then a file socket. Each one is
 * retried for up to ten seconds until it connects from a local address whose first two bytes match
 * the peer's. When both connect, they are posted together as one pair. Otherwise any socket that
 * did open is closed and the callback runs on the main thread. Starting a new attempt cancels the
 * one still running.
 */
package com.quavitia.tools.file.share.core.scan.socket

import androidx.lifecycle.MediatorLiveData
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.util.log.logV
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClientSocketHelper(private val scope: CloseableCScope, private val transferLiveData: MediatorLiveData<Pair<Socket, Socket>>, val callback: (() -> Unit)? = null) {

    var job: Job? = null
    private val sockets = ConcurrentHashMap<String, Socket>()
    private val spareSockets = ConcurrentHashMap<String, Socket>()

    /**
     * Returns the first connected socket whose local address shares its leading two bytes with
     * host. A socket that connected through some other interface is closed, and the loop pauses
     * 168 ms before trying again. Returns null once the window measured from the first attempt has
     * passed or the coroutine is cancelled.
     */
    private suspend fun waitSocket(host: InetAddress, port: Int, tryCount: Int = 1): Socket? {
        return withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            while (isActive) {
                var pending: Socket? = null
                try {
                    // keep retrying for up to 10 seconds
                    if (System.currentTimeMillis() - startTime <= 10000L) {
                        val socket = Socket()
                        pending = socket
                        // Binding to null picks an ephemeral local port and address before the
                        // connect.
                        socket.bind(null)
                        socket.connect(InetSocketAddress(host, port), 10000)
                        logV { "waitSocket $host/$port ${socket.remoteSocketAddress} ${socket.localSocketAddress} ${(host.address).sameLeadingZero(socket.localAddress.address)} ${System.currentTimeMillis() / 1000L}" }
                        logV { "waitsocket连接完成:${socket.isConnected}" }
                        if (socket.isConnected && (host.address).sameLeadingZero(socket.localAddress.address)) return@withContext socket
                        socket.close()
                        delay(168)
                    } else {
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Closes the half-opened socket so a failed connect does not leave it open,
                    // then pauses briefly before the next try.
                    runCatching { pending?.close() }
                    logV { "wait socket 发生异常:${e.message}" }
                    delay(4)
                }
            }
            return@withContext null
        }
    }

    // Compares the first two bytes of both addresses
    private fun ByteArray.sameLeadingZero(o: ByteArray): Boolean = try {
        this[0] == o[0] && this[1] == o[1]
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    fun cancelTry() {
        job?.cancel()
    }

    fun tryConnect(ip: InetAddress) {
        // Only the newest attempt is left running.
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            logV("tryConnect $ip")
            // message channel first, then file channel
            val socket = waitSocket(ip, WlanConstants.MSG_PORT)
            // This wait starts only after the message wait has finished, even when that one
            // returned null, so a failed attempt can take up to about twenty seconds in total.
            val socket2 = waitSocket(ip, WlanConstants.FILE_PORT)
            if (socket != null && socket.isConnected && socket2 != null && socket2.isConnected) {
                transferLiveData.postValue(socket to socket2)
            } else {
                runCatching { socket?.close() }
                runCatching { socket2?.close() }
                withContext(Dispatchers.Main) { callback?.invoke() }
            }

        }
    }
}
