/*
 * Drives a full pairing between a receiver and a sender inside one Robolectric process, with both
 * sides sharing one BluetoothAdapter and one WifiManager. The receiver starts a local-only
 * hotspot, which the shadow below holds until the test reports it started, and shows the network
 * as a QR code. The sender discovers the receiver over Bluetooth. bridgeRfcomm wires its RFCOMM
 * client sockets into the receiver's server socket with pumping threads, and joinHotspot answers
 * its Wi-Fi network request. Screens are opened through ShareG, then built from the intents they
 * start.
 */
package com.quavitia.tools.file.share.ui.bthot

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.client.android.Intents
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.bound
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.decodeQr
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.core.cmd.BtClientCommand
import com.quavitia.tools.file.share.core.cmd.BtInterface
import com.quavitia.tools.file.share.core.cmd.BtServerCommand
import com.quavitia.tools.file.share.core.cmd.msgUUID
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.service.NotifyService
import com.quavitia.tools.file.share.service.hot.ReceiveService
import com.quavitia.tools.file.share.service.hot.SendService
import com.quavitia.tools.file.share.ui.bthot.scan.ReceiveScanActivity
import com.quavitia.tools.file.share.ui.bthot.scan.SendScanActivity
import com.quavitia.tools.file.share.ui.bthot.verify.ReceiveVerifyActivity
import com.quavitia.tools.file.share.ui.bthot.verify.SendVerifyActivity
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.BlockingQueue
import javax.net.SocketFactory
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiManager

/** The framework's local-only hotspot: the request is kept so a test can report it started. */
@Implements(WifiManager::class)
class FrameworkHotspotShadow : ShadowWifiManager() {
    companion object {
        /**
         * Static so the test can reach what the app's WifiManager stored, and volatile because it
         * is written by the app's call and read while the test polls. setUp clears it so a test
         * never sees an earlier test's request.
         */
        @Volatile
        var callback: WifiManager.LocalOnlyHotspotCallback? = null
    }

    /**
     * Replaces the real start: the callback is only stored, never invoked, so the test decides
     * when the hotspot comes up and with what configuration.
     */
    @Implementation
    protected fun startLocalOnlyHotspot(cb: WifiManager.LocalOnlyHotspotCallback?, handler: Handler?) {
        callback = cb
    }
}

/**
 * PAUSED looper mode runs main-thread work only when idle() is called, so each test step controls
 * it. NATIVE graphics gives the QR ImageView real pixels to decode.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FrameworkHotspotShadow::class])
class HotspotBluetoothShareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Bound services; their ViewModel stores are cleared in tearDown.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * Byte-copy threads from pump, interrupted in tearDown.
     */
    private val pumps = mutableListOf<Thread>()
    /**
     * Client sockets already wired. bridgeRfcomm runs many times and must connect each socket only
     * once.
     */
    private val bridged = mutableSetOf<BluetoothSocket>()
    /**
     * Kept as a string and compared with each started intent's component class name.
     */
    private val transfer = "com.quavitia.tools.file.share.ui.transfer.TransferActivity"
    /**
     * Given to the hotspot configuration and read back out of the QR code.
     */
    private val ssid = "AndroidShare_4821"
    private val password = "k3y-of-hotspot"

    @Before
    fun setUp() {
        FrameworkHotspotShadow.callback = null
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
        // Bluetooth on and discoverable, so the receiver can advertise and the sender can scan.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        wifi.isWifiEnabled = true
        // The hotspot's address as DHCP reports it on the joined network.
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = LOOPBACK; ipAddress = LOOPBACK })
        // The receiver's display name, which also yields the marked Bluetooth name checked in the
        // first test.
        HeadIconH.setName(app, "Receiver A")
    }

    @After
    fun tearDown() {
        // Pump threads end on interrupt. Clearing each service's ViewModelStore runs onCleared on
        // the ViewModels the service holds, such as the Bluetooth commands. idle then runs
        // whatever that posts.
        pumps.forEach { it.interrupt() }
        services.forEach { (it.get() as NotifyService).viewModelStore.clear() }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val started = mutableListOf<Intent>()

    /** Every activity the app has started so far, in order. */
    private fun started(className: String): List<Intent> {
        // nextStartedActivity removes each intent it returns, so all of them are drained into the
        // kept list. Later calls can then still find intents taken by earlier ones.
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started.filter { it.component?.className == className }
    }

    /** Opens a screen through the app's entry (ShareG) and builds the activity it started. */
    private fun <T : Activity> openThroughShareG(cls: Class<T>, open: (Activity) -> Unit): ActivityController<T> {
        // A bare Activity only serves as the context ShareG starts the screen from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        open(host)
        // The last matching intent is the newest start of that screen.
        val intent = started(cls.name).lastOrNull() ?: throw AssertionError("${cls.simpleName} was not started")
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The system destroys a screen that finished. */
    private fun destroyIfFinished(controller: ActivityController<*>) {
        // Robolectric records finish() but does not move the activity through the rest of its
        // lifecycle, so it is paused, stopped and destroyed here, once.
        if (controller.get().isFinishing && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun <T> field(owner: Any, cls: Class<*>, name: String): T? {
        // getDeclaredField only sees fields declared on cls itself, so a superclass field needs
        // that superclass passed, as with BtInterface below.
        @Suppress("UNCHECKED_CAST")
        return cls.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T?
    }

    private class Receiver(val scan: ActivityController<ReceiveScanActivity>, val service: ReceiveService, val qr: Bitmap) {
        val activity: ReceiveScanActivity get() = scan.get()
    }

    /** ShareG.openReceive, then the framework reports the local-only hotspot started. */
    private fun openReceiver(): Receiver {
        // Bound first so the service exists when the scan screen starts its work.
        val service = bound(ReceiveService::class.java, services)
        val scan = openThroughShareG(ReceiveScanActivity::class.java) { ShareG.openReceive(it) }
        val activity = scan.get()
        // Yields null until the app has asked WifiManager for a local-only hotspot.
        val hotspot = waitFor("the hotspot request") { FrameworkHotspotShadow.callback }
        val config = SoftApConfiguration.Builder().setSsid(ssid)
            .setPassphrase(password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        // Reports the hotspot up with the test SSID and a WPA2 passphrase; the receive screen
        // builds its QR code from this configuration.
        hotspot.onStarted(wifi.LocalOnlyHotspotReservation(config))
        // Null until the ImageView holds a bitmap drawable.
        val qr = waitFor("the receive QR code") {
            (activity.findViewById<ImageView>(R.id.iv_qr_code_s_sm).drawable as? BitmapDrawable)?.bitmap
        }
        return Receiver(scan, service, qr)
    }

    private fun openSender(): Pair<ActivityController<SendScanActivity>, SendService> {
        val service = bound(SendService::class.java, services)
        val scan = openThroughShareG(SendScanActivity::class.java) { ShareG.openSend(it) }
        // Discovery starting means the send screen has its permissions and began scanning.
        waitFor("Bluetooth discovery") { adapter.isDiscovering.takeIf { it } }
        return scan to service
    }

    /** What discovery reports: a device of [name] at [mac]. */
    private fun discover(name: String, mac: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        // The broadcast is delivered on the paused main looper, so idle() runs its receivers
        // before returning.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
        return device
    }

    /**
     * The radio between the two phones: every RFCOMM socket the sender connects reaches the
     * receiver's server socket as an incoming connection from the sender's device, and the bytes
     * each side writes come out of the other side's socket.
     */
    private fun bridgeRfcomm(sender: SendService, receiver: ReceiveService) {
        // ViewModelProvider on a service's own store returns the instance the service already
        // made, so these are the live commands, not new ones.
        val client = ViewModelProvider(sender.viewModelStore, ViewModelProvider.AndroidViewModelFactory(app))
            .get(BtClientCommand::class.java)
        val server = ViewModelProvider(receiver.viewModelStore, ViewModelProvider.AndroidViewModelFactory(app))
            .get(BtServerCommand::class.java)
        // Either field is null until that side has opened its socket. Returning lets the caller
        // try again on its next poll.
        val serverSocket = field<BluetoothServerSocket>(server, BtServerCommand::class.java, "serverSocket") ?: return
        val sockets = field<Map<String, BluetoothSocket>>(client, BtInterface::class.java, "sockets") ?: return
        // bridged.add is false for sockets wired earlier, so each client socket is wired once.
        for (clientSide in sockets.values.filter { bridged.add(it) }) {
            // The incoming socket names the sender's device, so the receiver sees the connection
            // come from SENDER_MAC.
            val incoming = adapter.getRemoteDevice(SENDER_MAC).createInsecureRfcommSocketToServiceRecord(msgUUID)
            incoming.connect()
            val c = Shadow.extract<ShadowBluetoothSocket>(clientSide)
            val s = Shadow.extract<ShadowBluetoothSocket>(incoming)
            // Two one-way pumps: client writes feed the server side's input, and server writes
            // feed the client's.
            pump(c.outputStreamSink, s.inputStreamFeeder)
            pump(s.outputStreamSink, c.inputStreamFeeder)
            // Queued into the shadow server socket's accept queue, so the receiver's pending
            // accept returns this socket.
            field<BlockingQueue<BluetoothSocket>>(
                Shadow.extract(serverSocket), ShadowBluetoothServerSocket::class.java, "sockets"
            )!!.offer(incoming)
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream. A read IOException, as from a pipe whose
     * other end is not connected yet, is retried after 5 ms; interrupting the sleep ends the
     * thread.
     */
    private fun pump(from: PipedInputStream, to: PipedOutputStream) {
        pumps += thread(isDaemon = true) {
            val buf = ByteArray(1024)
            try {
                while (true) {
                    val n = try {
                        from.read(buf)
                    } catch (e: IOException) {
                        Thread.sleep(5)
                        continue
                    }
                    if (n < 0) break
                    to.write(buf, 0, n)
                    to.flush()
                }
            } catch (e: InterruptedException) {
            } catch (e: IOException) {
            }
        }
    }

    /** The framework joins the network the sender asked for: the receiver's hotspot. */
    private fun joinHotspot() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Yields null until the app registers a network callback, as it does when requesting the
        // hotspot's network.
        val request = waitFor("the Wi-Fi network request") { shadowOf(cm).networkCallbacks.firstOrNull() }
        val network = ShadowNetwork.newInstance(7)
        // The default socket factory means the app's connections through this network use ordinary
        // JVM sockets.
        Shadow.extract<ShadowNetwork>(network).setSocketFactory(SocketFactory.getDefault())
        // Delivered to the first registered callback only.
        request.onAvailable(network)
    }

    /**
     * The four name slots on the send screen; only visible ones count as listed receivers.
     */
    private fun listedNames(activity: SendScanActivity) =
        listOf(R.id.tv_name_user_1_sm, R.id.tv_name_user_2_sm, R.id.tv_name_user_3_sm, R.id.tv_name_user_4_sm)
            .map { activity.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE }
            .map { it.text.toString() }

    @Test
    fun openReceiveShowsQrCodeOfHotspotSsidAndPassword() {
        val receiver = openReceiver()
        // The QR text is JSON, with the passphrase under the key prePwd.
        val shown = JSONObject(decodeQr(receiver.qr))
        assertEquals(ssid, shown.getString("ssid"))
        assertEquals(password, shown.getString("prePwd"))
        val text = receiver.activity.findViewById<TextView>(R.id.tv_device_name_sm).text.toString()
        assertEquals(receiver.activity.getString(R.string.text_ssid_pwd_s_sm, ssid), text)
        // The receiver is found over Bluetooth by its marked name.
        assertEquals("Share#_Receiver A", adapter.name)
    }

    @Test
    fun openSendListsReceiverFoundByBluetoothAndSkipsUnmarkedDevices() {
        val receiver = openReceiver()
        val (sender, sendService) = openSender()
        // A device whose name lacks the mark; it must not be listed.
        discover("Receiver A phone", "AA:BB:CC:00:00:02")
        // adapter.name is the receiver's marked name, since both sides share one adapter.
        discover(adapter.name, RECEIVER_MAC)
        // bridgeRfcomm runs inside the poll because the sender's client socket appears only after
        // discovery is handled.
        val names = waitFor("the receiver listed") {
            bridgeRfcomm(sendService, receiver.service)
            listedNames(sender.get()).takeIf { it.isNotEmpty() }
        }
        assertEquals(listOf("Receiver A"), names)
        // Twenty more rounds of about 20 ms each, plus idle work, to show no extra connection or
        // duplicate entry appears.
        repeat(20) { bridgeRfcomm(sendService, receiver.service); idle(); Thread.sleep(20) }
        assertEquals(listOf("Receiver A"), listedNames(sender.get()))
        // One wired socket means the unmarked device was never connected to.
        assertEquals(1, bridged.size)
    }

    @Test
    fun tappingReceiverJoinsHotspotAndBothSidesReachTransfer() {
        val receiver = openReceiver()
        val (sender, sendService) = openSender()
        discover(adapter.name, RECEIVER_MAC)
        waitFor("the receiver listed") {
            bridgeRfcomm(sendService, receiver.service)
            listedNames(sender.get()).takeIf { it.isNotEmpty() }
        }
        // Tapping the first listed receiver starts joining its hotspot.
        sender.get().findViewById<View>(R.id.tv_name_user_1_sm).performClick()
        idle()
        joinHotspot()

        // The verify screens are built from their started intents, and each finished scan screen
        // is destroyed as the system would.
        Robolectric.buildActivity(SendVerifyActivity::class.java,
            waitFor("the send verify screen") { started(SendVerifyActivity::class.java.name).firstOrNull() }).setup()
        destroyIfFinished(sender)
        Robolectric.buildActivity(ReceiveVerifyActivity::class.java,
            waitFor("the receive verify screen") { started(ReceiveVerifyActivity::class.java.name).firstOrNull() }).setup()
        destroyIfFinished(receiver.scan)
        val sides = waitFor("both sides on the transfer screen") {
            // The send extra is true on the sender's transfer intent and false on the receiver's,
            // so a two-element set means both sides got there.
            started(transfer).map { it.getBooleanExtra("send", false) }.toSet().takeIf { it.size == 2 }
        }
        assertEquals(setOf(true, false), sides)
        assertTrue(sendService.isHasTransfer && receiver.service.isHasTransfer)
    }

    @Test
    fun scannedQrCodeOfReceiverJoinsItsHotspot() {
        val receiver = openReceiver()
        val (sender, _) = openSender()
        // The scan button starts a scanner for a result. The result carries the receiver's QR text
        // in Intents.Scan.RESULT, as a barcode scanner returns it.
        sender.get().findViewById<View>(R.id.btn_scan_qr_sm).performClick()
        val scan = shadowOf(sender.get()).nextStartedActivityForResult
        shadowOf(sender.get()).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, decodeQr(receiver.qr)))
        idle()
        // No verify screens are built on this path, yet both sides must still reach the transfer
        // screen.
        joinHotspot()
        val sides = waitFor("both sides on the transfer screen") {
            started(transfer).map { it.getBooleanExtra("send", false) }.toSet().takeIf { it.size == 2 }
        }
        assertEquals(setOf(true, false), sides)
    }

    @Test
    fun sendScreenScansOnlyOnceLocationIsGranted() {
        // Location is denied before the send screen opens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        bound(SendService::class.java, services)
        val scan = openThroughShareG(SendScanActivity::class.java) { ShareG.openSend(it) }
        // About half a second of looper runs, long enough for a scan to start if the screen did
        // not wait for location.
        repeat(25) { idle(); Thread.sleep(20) }
        assertFalse(adapter.isDiscovering)
        assertTrue(shadowOf(scan.get()).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Pausing and resuming lets the screen check its permissions again.
        scan.pause().resume()
        waitFor("Bluetooth discovery") { adapter.isDiscovering.takeIf { it } }
    }

    private companion object {
        /**
         * Set as both the server and the own address in the DHCP info in setUp.
         */
        const val LOOPBACK = 0x0100007F
        /**
         * The receiver's device address, reported through discover.
         */
        const val RECEIVER_MAC = "AA:BB:CC:00:00:01"
        /**
         * The device every bridged incoming socket reports as its peer.
         */
        const val SENDER_MAC = "AA:BB:CC:00:00:09"
    }
}
