/*
 * Discovers sending devices over UDP and lets the user pick one to receive from. On resume, one IO
 * coroutine sends a connect request every second while another reads the shared socket, keeps
 * lScanAddress in step with incoming packets, and redraws the word cloud on the main thread.
 * Tapping a name stops the periodic requests and sends one receive request to that device's ip.
 * cancel sends a back packet before stopping both loops.
 */
package com.quavitia.tools.file.share.core.udp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.weight.RandomTextView
import com.quavitia.tools.file.share.weight.RippleView
import java.net.DatagramPacket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated(message = "if use it need refactoring,otherwise modify WifiP2pSCmd")
class ReceiveDeviceActivity : HbpDeviceActivity() {

    private var connectJob: Job? = null
    private var receiveJob: Job? = null

    /**
     * One packet is reused for every receive, so each datagram overwrites the last, and anything
     * past 258 bytes is dropped.
     */
    private val receivePacket by lazy {
        DatagramPacket(ByteArray(258), 258)
    }

    companion object {
        fun open(ctx: Context) {
            val intent = Intent(ctx, ReceiveDeviceActivity::class.java)
            ctx.startActivity(intent)
        }

        /**
         * The first device whose name equals the tapped ripple's text is chosen; a tap on another
         * view type or on unmatched text does nothing.
         */
        private fun onDeviceClick(activity: ReceiveDeviceActivity, v: View) {
            if (v is RippleView) {
                activity.lScanAddress.firstOrNull {
                    TextUtils.equals(v.text, it.name)
                }?.let {
                    activity.sendReceiveRequest(it)
                }
            }
        }
    }

    private fun sendBack() = GlobalScope.launch(CoroutinesHelper.IO) {
        address?.let {
            udpSocket?.send(UdpHelper.createBack(name, it))
        }
    }

    /**
     * Each round waits 1000 ms even when address is null and nothing is sent, so the loop keeps
     * going until the job is cancelled.
     */
    private fun launchConnectRequests() =
        GlobalScope.launch(CoroutinesHelper.IO) {
            while (isActive) {
                address?.let {
                    val request = UdpHelper.createConnectRequest(name, it)
                    udpSocket?.send(request)
                }
                delay(1_000)
            }
        }

    private fun launchUdpReceiver() = GlobalScope.async(CoroutinesHelper.IO) {
        // isActive is checked only between receives, because receive blocks until a datagram
        // arrives.
        while (isActive) {
            udpSocket?.receive(receivePacket)
            UdpHelper.dealRequest(receivePacket)?.let {
                // status 104 adds a newly seen sending device, 102 removes a known one
                when (it.status) {
                    104 -> {
                        // contains relies on UdpInfo equality, so a device already listed is not
                        // added twice; only packets UdpHelper.isSend accepts are kept.
                        if (!lScanAddress.contains(it) && UdpHelper.isSend(it)) {
                            lScanAddress.add(it)
                            // The list changes on the IO thread, but the view is redrawn on the
                            // main thread.
                            launch(CoroutinesHelper.Main) {
                                notifyDropped()
                            }
                        }
                    }
                    102 -> {
                        if (lScanAddress.remove(it)) {
                            launch(CoroutinesHelper.Main) {
                                notifyRemove(it)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun cancel() {
        // sendBack runs in GlobalScope, not in either job, so cancelling the jobs below does not
        // stop it.
        sendBack()
        super.cancel()
        connectJob?.cancel()
        connectJob = null
        receiveJob?.cancel()
        receiveJob = null
    }

    /**
     * Rebuilds the keywords from the whole list, and show runs once per entry. An empty list
     * clears the words without calling show.
     */
    override fun notifyDropped() {
        findViewById<RandomTextView>(R.id.tv_receive_device_name).apply {
            keyWords.clear()
            lScanAddress.forEach {
                addKeyWord(it.name)
                show()
            }
        }
    }

    /**
     * Removes every given name first, then redraws once.
     */
    override fun notifyRemove(vararg r: UdpInfo) {
        r.forEach {
            findViewById<RandomTextView>(R.id.tv_receive_device_name).apply {
                removeKeyWord(it.name)
            }
        }
        findViewById<RandomTextView>(R.id.tv_receive_device_name).apply {
            show()
        }
    }

    /**
     * Cancelling connectJob stops the once-a-second connect requests, so only this receive request
     * goes out. The new job is returned but not stored.
     */
    private fun sendReceiveRequest(g: UdpInfo) = connectJob?.cancel().run {
        connectJob = null
        GlobalScope.launch(CoroutinesHelper.IO) {
            address?.let {
                val request = UdpHelper.createReceiveRequest(g.ip, name, it)
                udpSocket?.send(request)
            }
        }
    }

    private fun sendTrueReply(reply: String) {
        GlobalScope.launch(CoroutinesHelper.IO) {
            address?.let {
                udpSocket?.send(UdpHelper.createReceiveAccept(reply, name, it))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_receive)

        findViewById<RandomTextView>(R.id.tv_receive_device_name).setOnRippleViewClickListener {
            onDeviceClick(this, it)
        }
        findViewById<TextView>(R.id.tv_receive_device_d).text = name
    }

    override fun onResume() {
        super.onResume()

        // Any job left from an earlier resume is cancelled before a fresh one starts.
        receiveJob?.cancel()
        receiveJob = launchUdpReceiver()

        connectJob?.cancel()
        connectJob = launchConnectRequests()
    }
}
