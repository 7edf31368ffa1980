/*
 * Starts SendDeviceActivity under a paused looper and sends it real UDP datagrams on loopback at
 * UdpHelper.UDP_PORT. It checks that the name list and lScanAddress gain the peer on the first
 * message and lose it on the second, which has the same name and another status.
 */
package com.quavitia.tools.file.share.core.udp

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.weight.RandomTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SendDeviceActivityTest {

    private fun announce(json: String) = DatagramSocket().use {
        val data = json.toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), UdpHelper.UDP_PORT))
    }

    @Test
    fun listsAnnouncedReceiverAndDropsItWhenItLeaves() {
        val controller = Robolectric.buildActivity(SendDeviceActivity::class.java).setup()
        val activity = controller.get()
        val names = activity.findViewById<RandomTextView>(R.id.tv_send_device_name)
        try {
            announce("""{"status":103,"name":"Peer A","msg":""}""")
            waitFor("Peer A listed") { names.keyWords.contains("Peer A") }
            assertEquals(listOf("Peer A"), names.keyWords)
            assertEquals("127.0.0.1", activity.lScanAddress.single().ip)

            announce("""{"status":102,"name":"Peer A","msg":""}""")
            waitFor("the list emptied") { names.keyWords.isEmpty() }
            assertTrue(names.keyWords.isEmpty())
            assertTrue(activity.lScanAddress.isEmpty())
        } finally {
            // Runs pause, stop and destroy even when an assertion fails.
            controller.pause().stop().destroy()
        }
    }
}
