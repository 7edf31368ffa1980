/*
 * Polls the Wi-Fi DHCP server address until TCP sockets open on MSG_PORT and then FILE_PORT, and
 * reports the pair through transferLiveData or an empty string through disConnect. The connector
 * is fixed at construction by buildQ(). It takes sockets from netWork's factory or from a plain
 * bound Socket.
 */
package com.quavitia.tools.file.share.core.connect.hot

import android.app.Application
import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.core.connect.ConnectInterface
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.helper.toIp
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HotClientConnect(ctx: Application) : ConnectInterface<Socket, Socket>(ctx) {
    /**
     * Waits up to 10000 ms to connect; a timeout or refusal throws, and waitSocket catches it and
     * retries.
     */
    private val connect4Socket: (String, Int) -> Socket? = { ip, port ->
        val socket = Socket()
        socket.bind(null)
        socket.connect(InetSocketAddress(ip, port), 10000)
        if (socket.isConnected) socket else null
    }
    var netWork: Network? = null
    /**
     * Reads netWork at call time, so tryConnect sets it before launching; with a null network this
     * returns null and polling continues.
     */
    private val connect4Network: (String, Int) -> Socket? = { ip, port ->
        netWork?.socketFactory?.createSocket(ip, port)
        ?.let {
            if (it.isConnected) it else null
        }
    }
    private val connector =
        if (buildQ()) connect4Network else connect4Socket

    private suspend fun waitSocket(port: Int): Socket? {
        return withContext(Dispatchers.IO) {
            val wifi = getApp(this@HotClientConnect).applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            while (this.isActive) {
                val ip = toIp(wifi.dhcpInfo.serverAddress)
                try {
                    connector.invoke(ip, port)?.let { return@withContext it }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Both thrown and null attempts wait 256 ms; the loop runs until a socket
                    // connects or the coroutine is cancelled.
                    delay(256)
                    continue
                }
                delay(256)
            }
            null
        }
    }


    var job: Job? = null

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }

    fun tryConnect(network: Network? = null) {
        // A call made while an attempt is running is ignored, including its network argument.
        if (job?.isActive == true) return
        this.netWork = network
        job = viewModelScope.launch(Dispatchers.IO) {
            val msgSocket = waitSocket(MSG_PORT)
            // The two waits run in sequence, so the file port is tried only after the message
            // socket is obtained.
            val fileSocket = waitSocket(FILE_PORT)
            if (msgSocket == null || !msgSocket.isConnected || fileSocket == null || !fileSocket.isConnected) {
                disConnect.postValue("")
            } else {
                transferLiveData.postValue(msgSocket to fileSocket)
            }
        }
    }
}
