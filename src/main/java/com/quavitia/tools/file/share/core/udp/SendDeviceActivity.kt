/*
 * Lists nearby devices found over UDP and lets the user send a connect request to one of them by
 * tapping its name. While the screen is resumed, a coroutine on the IO dispatcher reads packets
 * from the inherited udpSocket into one reused buffer. Announcements add entries to lScanAddress
 * and departures remove them, and each change is posted to the Main dispatcher to redraw the
 * RandomTextView. cancel() sends a departure packet and stops the receive loop, and onResume
 * starts a new loop.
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
import com.quavitia.tools.file.share.weight.RippleOutLayout
import com.quavitia.tools.file.share.weight.RippleView
import java.net.DatagramPacket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated("if use it need refactoring,otherwise modify WifiP2pSCmd")
class SendDeviceActivity : HbpDeviceActivity() {

    private var job: Job? = null
    /**
     * One 256-byte buffer is created on first use and reused for every receive, so each packet
     * must be parsed before the next receive overwrites it.
     */
    private val packetLazy: Lazy<DatagramPacket> = lazy {
        val byte = ByteArray(256)
        DatagramPacket(byte, byte.size)
    }

    private fun sendPacket(): DatagramPacket {
        return packetLazy.value
    }

    var temp: Pair<String, DatagramPacket>? = null

    companion object {
        fun open(ctx: Context) {
            ctx.startActivity(Intent(ctx, SendDeviceActivity::class.java))
        }
    }

    private fun onDeviceClick(view: View) {
        if (view is RippleView) {
            // Matches the tapped view's text against device names and takes the first match if
            // names repeat; if nothing matches, nothing is sent.
            val info = lScanAddress.firstOrNull { TextUtils.equals(view.text, it.name) }
                ?: return
            sendSureConnect(info)
        }
    }

    private fun back(): Job {
        // Sends nothing when address is null.
        return GlobalScope.launch(CoroutinesHelper.IO) {
            address?.let { state ->
                udpSocket?.send(UdpHelper.createBack(name, state))
            }
        }
    }

    private fun dealUdp(): Job {
        return GlobalScope.async(CoroutinesHelper.IO) {
            // Cancellation is only checked between iterations, so a receive that is blocked ends
            // only when a packet arrives or the socket fails.
            while (isActive) {
                udpSocket?.receive(sendPacket())
                // Packets that dealRequest cannot turn into an item are skipped.
                val item = UdpHelper.dealRequest(sendPacket()) ?: continue
                when (item.status) {
                    // device left
                    102 -> {
                        // remove returns false when the item is absent, so the UI is redrawn only
                        // when the list actually changed.
                        if (lScanAddress.remove(item)) {
                            launch(CoroutinesHelper.Main) { notifyRemove(item) }
                        }
                    }
                    // device announced
                    103 -> {
                        // The contains check keeps repeated announcements from the same device
                        // from adding duplicate entries.
                        if (!lScanAddress.contains(item)) {
                            lScanAddress.add(item)
                            launch(CoroutinesHelper.Main) { notifyDropped() }
                        }
                    }
                    202 -> {
                        sendList(item.ip)
                    }
                    203 -> {
                        launch(Dispatchers.Main) {

                        }
                    }
                }
            }
        }
    }


    private fun sendList(s: String) = GlobalScope.launch(CoroutinesHelper.IO) {
        if (address != null) {
            temp ?: return@launch
            temp?.second
        }
    }

    private fun sendSureConnect(info: UdpInfo): Job {
        return GlobalScope.launch(CoroutinesHelper.IO) {
            address?.let {
                udpSocket?.send(
                    UdpHelper.createConnectSure(
                        info.ip,
                        name, it
                    )
                )
            }
        }
    }

    override fun cancel() {
        // The departure packet is launched first, then the receive loop is cancelled and cleared
        // so that onResume starts a new one.
        back()
        super.cancel()
        job?.cancel()
        job = null
    }

    fun goNext() {
        finish()
    }

    override fun notifyDropped() {
        // Clears and rebuilds the whole keyword set from lScanAddress, so it also picks up earlier
        // removals.
        val randomTextView = findViewById<RandomTextView>(R.id.tv_send_device_name)
        randomTextView.keyWords.clear()
        for (a in lScanAddress) {
            randomTextView.addKeyWord(a.name)
            randomTextView.show()
        }
    }

    override fun notifyRemove(vararg r: UdpInfo) {
        // Removes each departed name first, then redraws once after the loop.
        for (a in r) {
            val randomTextView = findViewById<RandomTextView>(R.id.tv_send_device_name)
            randomTextView.removeKeyWord(a.name)
        }
        val randomTextView = findViewById<RandomTextView>(R.id.tv_send_device_name)
        randomTextView.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_send)
        findViewById<RandomTextView>(R.id.tv_send_device_name).setOnRippleViewClickListener {
            onDeviceClick(
                it
            )
        }
        findViewById<TextView>(R.id.tv_send_device_d).text = name
    }

    override fun onResume() {
        super.onResume()
        // Cancels any earlier loop so that only one coroutine reads into the shared packet buffer.
        job?.cancel()
        job = dealUdp()
    }

    override fun onStart() {
        super.onStart()
        // The ripple animation runs only between onStart and onStop.
        findViewById<RippleOutLayout>(R.id.rol_send_device_p2p_s).startRippleAnimation()
    }

    override fun onStop() {
        super.onStop()
        findViewById<RippleOutLayout>(R.id.rol_send_device_p2p_s).stopRippleAnimation()
    }
}
