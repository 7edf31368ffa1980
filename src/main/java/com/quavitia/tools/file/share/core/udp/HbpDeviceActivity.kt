/*
 * Base activity that runs UDP device discovery with heartbeats. onCreate opens three sockets and
 * onDestroy closes them. When launched, the sender loop broadcasts a heartbeat every 400 ms on one
 * heartbeat socket. The watcher loop receives on the other socket, stamps each sender's last-seen
 * time, and once a second evicts peers silent for 3000 ms, reporting them through notifyRemove on
 * the main thread. All loops live in one coroutine scope that cancel() stops, which onPause and
 * onBackPressed both call.
 */
package com.quavitia.tools.file.share.core.udp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.helper.HeadIconH
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated("if use it need refactoring,otherwise modify WifiP2pSCmd")
abstract class HbpDeviceActivity : AppCompatActivity() {

    var udpSocket: DatagramSocket? = null

    var udpSocketR: DatagramSocket? = null //用于接收

    var udpSocketS: DatagramSocket? = null //用于发送

    private var hbpSocketR: DatagramSocket? = null

    private var hbpSocketS: DatagramSocket? = null

    private var broadcastAddress: InetAddress? = null

    val lScanAddress = ConcurrentLinkedQueue<UdpInfo>()
    /**
     * Written by the IO receiver and read by the Default sweeper, so both collections are
     * concurrent.
     */
    private val lastSeenTimes = ConcurrentHashMap<UdpInfo, Long>()

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings.
     */
    private val scope = CloseableCScope(SupervisorJob() + Dispatchers.Main.immediate)

    val name by lazy { HeadIconH.getName(applicationContext) }

    val address: InetAddress?
        get() {
            // Cached once found; while the lookup yields null it is retried on every access.
            if (broadcastAddress == null) broadcastAddress = UdpHelper.getBroadcastAddress(applicationContext)
            return broadcastAddress
        }

    /**
     * True only in ReceiveDeviceActivity subclasses, so sender and receiver use opposite heartbeat
     * sockets.
     */
    val type by lazy { this is ReceiveDeviceActivity }

    /**
     * One 128-byte buffer reused by every receive; longer datagrams are truncated.
     */
    private val hbpPacket by lazy {
        val datagramPacket = ByteArray(128)
        DatagramPacket(datagramPacket, datagramPacket.size)
    }

    private val heartbeatPacket by lazy {
        // Built once from the address at first use; null when no broadcast address exists, and
        // then sendHbp sends nothing.
        address?.let {
            UdpHelper.createHbp(name, address = it, type)
        }
    }

    /**
     * With a one-second sweep, a peer is dropped between 3 and about 4 seconds after its last
     * heartbeat.
     */
    private val timeoutMillis = 3000
    private fun createSocket(port: Int = UdpHelper.UDP_PORT): DatagramSocket? {
        var socket: DatagramSocket? = null
        try {
            // Created unbound so reuseAddress can be set before bind; ports under 10000, e.g.
            // 9999, stay unbound.
            socket = DatagramSocket(null)
            socket.reuseAddress = true
            if (port >= 10000) {
                socket.bind(InetSocketAddress(port))
            }

        } catch (e: Exception) {
            e.printStackTrace()
            socket?.close()
            // A null socket turns later calls through ?. into no-ops.
            socket = null
        }
        return socket
    }

    /**
     *  处理hpb
     */
    private fun watchHeartbeats() = scope.launch {
        launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    (if (!type) hbpSocketS else hbpSocketR)?.receive(hbpPacket)
                    UdpHelper.dealRequest(hbpPacket)?.let {
                        if (it.status == UdpHelper.HBP_TYPE_) {
                            lastSeenTimes.put(it, System.currentTimeMillis())
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        launch(Dispatchers.Default) {
            while (isActive) {
                val currentTime = System.currentTimeMillis()
                // Peers added to lScanAddress elsewhere get the current time, so they receive the
                // full timeout before eviction.
                lScanAddress.filter { !lastSeenTimes.containsKey(it) }.forEach { lastSeenTimes.put(it, currentTime) }
                ArrayList<UdpInfo>().apply {
                    // Example: last seen at 10000 ms and now 13000 ms gives 3000 >= 3000, so the
                    // peer is evicted.
                    lastSeenTimes.filter { (currentTime - it.value >= timeoutMillis) }.forEach {
                        add(it.key)
                    }
                }.takeIf { it.isNotEmpty() }?.apply {
                    forEach {
                        lScanAddress.remove(it)
                        lastSeenTimes.remove(it)
                    }
                    // The evicted list is copied to an array and reported on Main so subclasses
                    // may update views.
                    launch(Dispatchers.Main) { notifyRemove(*this@apply.toTypedArray()) }
                }
                delay(1000)
            }
        }
    }

    private fun pintS() {
        scope.launch {
            launch(Dispatchers.IO) {

            }
        }
    }

    private fun closeSockets() {
        // The field is cleared before closing; close errors are only logged.
        udpSocket?.let {
            udpSocket = null
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        hbpSocketR?.let {
            hbpSocketR = null
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        hbpSocketS?.let {
            hbpSocketS = null
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *  处理hpb
     */
    private fun sendHbp() = scope.launch {
        launch(Dispatchers.IO) {
            while (isActive) {
                heartbeatPacket?.let {
                    try {
                        (if (type) hbpSocketS else hbpSocketR)?.send(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // At 400 ms, about seven heartbeats fit inside the 3000 ms timeout.
                delay(400)
            }
        }
    }

    abstract fun notifyRemove(vararg udpInfos: UdpInfo)

    open fun cancel() {
        // Once the scope is cancelled, coroutines later launched in it do not run.
        scope.cancel()
    }

    abstract fun notifyDropped()

    fun initTL(tl: Toolbar, titleId: Int) {
        tl.setTitle(titleId)
        setSupportActionBar(tl)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        tl.navigationIcon = ContextCompat.getDrawable(this, R.mipmap.ic_back_tb_black_)
        // Navigation clicks go through onBackPressed, so cancel() runs before leaving.
        tl.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        cancel()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        udpSocket = createSocket()
        hbpSocketR = createSocket(UdpHelper.HBP_PORT_R)
        hbpSocketS = createSocket(UdpHelper.HBP_PORT_S)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the sockets also makes any blocked receive throw.
        closeSockets()
    }

    override fun onPause() {
        super.onPause()
        cancel()
    }

    override fun onResume() {
        super.onResume()
        pintS()
    }
}
