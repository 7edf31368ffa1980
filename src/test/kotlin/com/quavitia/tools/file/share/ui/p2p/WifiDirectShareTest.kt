package com.quavitia.tools.file.share.ui.p2p

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.bound
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.decodeQr
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.core.transfer.SocketIoTransferTest
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.service.wlan.ReceiveWlanService
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.ui.transfer.TransferAdapter
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * Plays the Wi-Fi P2P framework's part that Robolectric's shadow leaves out: actions succeed, the
 * DNS-SD listeners and local services are recorded so a test can announce receivers, and nothing
 * is discovered by itself.
 */
@Implements(WifiP2pManager::class)
class FrameworkP2pShadow : ShadowWifiP2pManager() {
    companion object {
        /**
         * Services registered through addLocalService and not yet removed; emptied by
         * clearLocalServices and by setUp.
         */
        val localServices = CopyOnWriteArrayList<WifiP2pServiceInfo>()
        /**
         * The channel the DNS-SD listeners were set on; formGroup later uses it as the sender's
         * channel.
         */
        var dnsChannel: WifiP2pManager.Channel? = null
        var servListener: WifiP2pManager.DnsSdServiceResponseListener? = null
        var txtListener: WifiP2pManager.DnsSdTxtRecordListener? = null
    }

    /**
     * Success is posted to the main looper rather than called at once, so under the paused looper
     * it runs only when the test idles. A null listener is ignored.
     */
    private fun ok(l: WifiP2pManager.ActionListener?) {
        if (l != null) Handler(Looper.getMainLooper()).post { l.onSuccess() }
    }

    @Implementation protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun stopPeerDiscovery(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun cancelConnect(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun clearLocalServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        localServices.clear(); ok(l)
    }
    @Implementation protected fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest?, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation protected fun addLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        localServices.add(s); ok(l)
    }
    @Implementation protected fun removeLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        localServices.remove(s); ok(l)
    }
    /**
     * Peer, device and network info requests never answer, so nothing is found unless a test
     * announces it.
     */
    @Implementation protected fun requestPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.PeerListListener?) {}
    @Implementation protected fun requestDeviceInfo(c: WifiP2pManager.Channel, l: WifiP2pManager.DeviceInfoListener) {}
    @Implementation protected fun requestNetworkInfo(c: WifiP2pManager.Channel, l: WifiP2pManager.NetworkInfoListener) {}
    @Implementation protected fun setDnsSdResponseListeners(
        c: WifiP2pManager.Channel,
        s: WifiP2pManager.DnsSdServiceResponseListener?,
        t: WifiP2pManager.DnsSdTxtRecordListener?
    ) {
        // Keeps only the last listeners set; announceReceiver calls them directly.
        dnsChannel = c; servListener = s; txtListener = t
    }
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FrameworkP2pShadow::class])
class WifiDirectShareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val p2p = app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * Controllers of every service bound by the helpers, gone through in tearDown.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * TransferActivity's class name, matched against the component of started intents.
     */
    private val transfer = "com.quavitia.tools.file.share.ui.transfer.TransferActivity"

    @Before
    fun setUp() {
        // The companion fields are static and outlive a test, so they are reset before each one.
        FrameworkP2pShadow.localServices.clear()
        FrameworkP2pShadow.servListener = null
        FrameworkP2pShadow.txtListener = null
        FrameworkP2pShadow.dnsChannel = null
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        @Suppress("DEPRECATION") (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
    }

    @After
    fun tearDown() {
        // Each bound service is destroyed through destroyIt according to its concrete type. idle
        // then runs whatever that teardown posted.
        services.forEach {
            (it.get() as? ReceiveWlanService)?.destroyIt()
            (it.get() as? SendWlanService)?.destroyIt()
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Consumes started intents until one names className, discarding the ones before it, and
     * returns null once the queue is empty. A later call cannot see the discarded intents.
     */
    private fun nextStarted(className: String): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.className == className) return intent
        }
    }

    private fun announceDevice(name: String, mac: String) {
        // Sent as the framework does when this device's P2P name or address changes.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(
            WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, WifiP2pDevice().apply { deviceName = name; deviceAddress = mac }
        ))
    }

    /** The framework's DNS-SD answer for one receiver: its TXT record, then its service response. */
    private fun announceReceiver(info: P2PInfo, mac: String) {
        val device = WifiP2pDevice().apply { deviceName = info.deviceName; deviceAddress = mac }
        // The TXT record's full name is instanceName followed by this type, which ends in .local.
        val type = WlanConstants.SERVICE_TYPE + ".local."
        // The !! fails if no send screen has set the listeners yet, so openSender must come first.
        // The TXT record carrying info.toHashMap() is delivered before the service answer.
        FrameworkP2pShadow.txtListener!!.onDnsSdTxtRecordAvailable("${info.instanceName}.$type", info.toHashMap(), device)
        FrameworkP2pShadow.servListener!!.onDnsSdServiceAvailable(info.instanceName, type, device)
        // Idling delivers whatever the listeners posted.
        idle()
    }

    /** Group formed with the receiver as owner at 127.0.0.1, as the framework reports it to both sides. */
    private fun formGroup(receiveChannel: WifiP2pManager.Channel) {
        val shadow = Shadow.extract<ShadowWifiP2pManager>(p2p)
        val owner = InetAddress.getByName("127.0.0.1")
        // The sender's channel is the one it set its DNS-SD listeners on, and the sender is not
        // the group owner.
        shadow.setConnectionInfo(FrameworkP2pShadow.dnsChannel!!, WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = false; groupOwnerAddress = owner
        })
        shadow.setConnectionInfo(receiveChannel, WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = true; groupOwnerAddress = owner
        })
        // A connected, available TYPE_WIFI_P2P network with subtype 0.
        val connected = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED
        )
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected))
    }

    /**
     * The parts of an open receive screen that later helpers and assertions need.
     */
    private class Receiver(val activity: ReceiveScanPPActivity, val service: ReceiveWlanService, val qr: Bitmap)

    /** Opens the receive screen as "Receiver A" and waits for its QR code. */
    private fun openReceiver(mac: String = "aa:bb:cc:00:00:01"): Receiver {
        /**
         * The service is bound before the screen is built, and services is passed so tearDown
         * reaches it.
         */
        val service = bound(ReceiveWlanService::class.java, services)
        val activity = Robolectric.buildActivity(ReceiveScanPPActivity::class.java).setup().get()
        idle()
        /**
         * The name announced here is what the first test later finds on the screen and in the QR
         * code.
         */
        announceDevice("Receiver A", mac)
        /**
         * Returns the bitmap once the QR image view holds a BitmapDrawable.
         */
        val qr = waitFor("the receive QR code") {
            (activity.findViewById<ImageView>(R.id.iv_qr_code_p_sm).drawable as? BitmapDrawable)?.bitmap
        }
        return Receiver(activity, service, qr)
    }

    private fun openSender(): SendScanPPActivity {
        bound(SendWlanService::class.java, services)
        val activity = Robolectric.buildActivity(SendScanPPActivity::class.java).setup().get()
        // The send screen is ready once it has set its DNS-SD listeners, which announceReceiver
        // depends on.
        waitFor("DNS-SD listeners") { FrameworkP2pShadow.txtListener }
        return activity
    }

    /**
     * The connect screen connects the socket pair to the receiver over loopback once the group is
     * formed; both screens then hand over to TransferActivity.
     */
    private fun connectThrough(wait: Intent, receiver: Receiver, beforeGroup: () -> Unit = {}): List<Intent> {
        val waitActivity = Robolectric.buildActivity(SendWaitPPActivity::class.java, wait).setup().get()
        idle()
        // Runs after the wait screen is up but before the group forms; the QR test announces the
        // receiver here.
        beforeGroup()
        formGroup(receiver.service.helper!!.mChannel)
        // takeIf turns false into null. Both screens must be finishing before the transfer is
        // checked.
        waitFor("both sides connected") { (receiver.activity.isFinishing && waitActivity.isFinishing).takeIf { it } }
        assertNotNull(receiver.service.transfer)
        // Exactly two TransferActivity intents are collected, one per side; a missing one fails
        // with the message given.
        return List(2) { requireNotNull(nextStarted(transfer)) { "TransferActivity not opened" } }
    }

    /**
     * Lays out [screen]'s rows, once they hold item [hash] (they are built after a database
     * insert), and gives the view among [ids] of that item in its image row.
     */
    private fun slot(screen: Activity, hash: Long, ids: List<Int>): View {
        val rows = screen.findViewById<RecyclerView>(R.id.rv_transfer_sm)
        val data = (rows.adapter as TransferAdapter).data
        val at = waitFor("the row of item $hash") {
            // The row must have type 3 and hold the hash. Polling is needed because rows only
            // appear after the database insert.
            data.indexOfFirst { row -> row.type == 3 && row.dataList.any { it.hash == hash } }.takeIf { it >= 0 }
        }
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its holders;
        // without that, findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        // The item's position within its row picks the view id. In a row holding hashes 2 and 3,
        // hash 3 is at index 1 and gets ids[1], and a position beyond ids throws.
        val index = data[at].dataList.indexOfFirst { it.hash == hash }
        return rows.findViewHolderForAdapterPosition(at)!!.itemView.findViewById(ids[index])
    }

    @Test
    fun receiveScreenShowsQrCodeOfItsP2PInfoAndListens() {
        val receiver = openReceiver()
        // The QR bitmap is decoded and parsed back into P2PInfo; a failed parse stops at the !!.
        val shown = with(P2PInfo) { decodeQr(receiver.qr).qrCodeToP2PInfo() }!!
        val own = receiver.service.helper!!.p2PInfo
        assertEquals("Receiver A", shown.deviceName)
        assertEquals(own.instanceName, shown.instanceName)
        assertTrue(shown.instanceName.startsWith(WlanConstants.INSTANCE_NAME))
        assertEquals("Receiver A", receiver.activity.findViewById<TextView>(R.id.tv_device_name_sm2).text.toString())
        // Exactly one local service has been registered by the receive side.
        assertEquals(1, FrameworkP2pShadow.localServices.size)
        // Connecting to MSG_PORT within 2 seconds shows the receive side is listening there.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", WlanConstants.MSG_PORT), 2000) }
        // A custom avatar is served whole, and the connection then ends.
        val head = File(app.filesDir, "head.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        HeadIconH.saveCustoms(app, head)
        Socket().use {
            it.connect(InetSocketAddress("127.0.0.1", WlanConstants.USER_PORT), 2000)
            // readBytes reads to the end of the stream, so the comparison needs the server to
            // close. The 5 second timeout stops a server that never closes from hanging the test.
            it.soTimeout = 5000
            assertArrayEquals(head.readBytes(), it.getInputStream().readBytes())
        }
    }

    @Test
    fun sendScreenListsAnnouncedReceivers() {
        val activity = openSender()
        // Two receivers with different names, instance names and addresses are announced.
        announceReceiver(P2PInfo("", "Phone 1", "Alice", "default", "_share_file_1"), "aa:bb:cc:00:00:01")
        announceReceiver(P2PInfo("", "Phone 2", "Bob", "default", "_share_file_2"), "aa:bb:cc:00:00:02")
        // Waits until exactly two of the three name slots are visible, then reads their text.
        val names = waitFor("two receivers") {
            listOf(R.id.tv_name_user_1_sm, R.id.tv_name_user_2_sm, R.id.tv_name_user_3_sm)
                .map { activity.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }
                .map { it.text.toString() }
                .takeIf { it.size == 2 }
        }
        // Compared as a set, since the order of the slots is not checked.
        assertEquals(setOf("Alice", "Bob"), names.toSet())
    }

    @Test
    fun tappingAReceiverConnectsBothSidesOverLoopback() {
        val receiver = openReceiver()
        val sender = openSender()
        // The sender is given this receiver's own P2PInfo, so the tap connects to that receiver.
        announceReceiver(receiver.service.helper!!.p2PInfo, "aa:bb:cc:00:00:01")
        val name = sender.findViewById<TextView>(R.id.tv_name_user_1_sm)
        assertEquals(View.VISIBLE, name.visibility)
        // Tapping a listed receiver starts SendWaitPPActivity, whose intent connectThrough opens.
        name.performClick()
        connectThrough(nextStarted(SendWaitPPActivity::class.java.name)!!, receiver)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // thumbnails are decoded off the main thread, which native graphics aborts on
    fun tappingAWaitingFileCancelsItAndTappingItAgainSendsItAgain() {
        // The receiving side saves into a media store backed by files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        // Reuses the provider from SocketIoTransferTest. Its companion state is shared, so it is
        // cleared and pointed at a folder here.
        val media = SocketIoTransferTest.MediaProvider
        media.files.clear()
        media.dir = File(app.cacheDir, "media")
        Robolectric.setupContentProvider(SocketIoTransferTest.MediaProvider::class.java, MediaStore.AUTHORITY)
        // Picked: a document, sent first, whose bytes wait for the gate, and two images.
        val gate = CountDownLatch(1)
        val docUri = Uri.parse("content://picked/big.bin")
        // 5000 zero bytes, where every bulk read first waits on gate for up to 20 seconds, so the
        // document stays in transit until the gate opens.
        shadowOf(app.contentResolver).registerInputStream(docUri, object : ByteArrayInputStream(ByteArray(5000)) {
            override fun read(b: ByteArray, off: Int, len: Int) = gate.await(20, TimeUnit.SECONDS).let { super.read(b, off, len) }
        })
        val doc = DocumentInfo("application/octet-stream", "big.bin", 5000, "Download").apply { hash = 1; fileUri = docUri }
        // p2.png and p3.png are 4000 bytes each, byte i being i * n, so their contents differ.
        val photos = (2..3).map { n -> File(app.cacheDir, "p$n.png").apply { writeBytes(ByteArray(4000) { (it * n).toByte() }) } }
        val images = photos.mapIndexed { i, f ->
            ImageInfo("image/png", f.name, f.length(), "Pictures").apply { hash = i + 2L; fileUri = Uri.fromFile(f) }
        }
        // Queued in this order, so the document goes first and holds the images back while the
        // gate is shut.
        SelectHelper.addWaitInfo(doc, *images.toTypedArray())

        val receiver = openReceiver()
        val sender = openSender()
        announceReceiver(receiver.service.helper!!.p2PInfo, "aa:bb:cc:00:00:01")
        sender.findViewById<View>(R.id.tv_name_user_1_sm).performClick()
        // sortedBy puts the intent with send set to true first, since false sorts before true.
        // Each intent then opens its own TransferActivity.
        val (sendScreen, receiveScreen) = connectThrough(nextStarted(SendWaitPPActivity::class.java.name)!!, receiver)
            .sortedBy { !it.getBooleanExtra("send", false) }
            .map { Robolectric.buildActivity(TransferActivity::class.java, it).setup().get() }
        // Reads the receiving service's map at call time, so it sees items as they arrive.
        val received = { hash: Long -> receiver.service.transfer!!.fileReceiveMap[hash] }
        // The two view ids of an image row, one per slot, in slot order.
        val progress = listOf(R.id.pg_transfer_image_1, R.id.pg_transfer_image_2)
        val thumbs = listOf(R.id.iv_image_t_sm_1, R.id.iv_image_t_sm_2)

        // Both images must still be waiting when one of them is cancelled.
        waitFor("the document under way") { (doc.isInTransitSend() && images.all { it.isSendWaitStatus() }).takeIf { it } }
        // Tapping the progress view of image 3 on the send screen cancels that item.
        slot(sendScreen, 3, progress).performClick()
        waitFor("the cancel on the receiving side") { received(3)?.takeIf { it.isCancelReceive() } }
        // The gate opens only after the cancel has reached the receiver, so the document cannot
        // finish first.
        gate.countDown()
        waitFor("the others received") {
            (received(1)?.isReceiveFinishStatus() == true && received(2)?.isReceiveFinishStatus() == true).takeIf { it }
        }
        assertTrue(images[1].isCancel4Send())
        // Only the document and image 2 reached the media store; the cancelled image made no row.
        assertEquals(2, media.files.size)
        // After the cancel, both screens show image 3's thumbnail.
        listOf(sendScreen, receiveScreen).forEach { assertEquals(View.VISIBLE, slot(it, 3, thumbs).visibility) }

        // Tapping the thumbnail sends image 3 again.
        slot(sendScreen, 3, thumbs).performClick()
        val again = waitFor("the image sent again") { received(3)?.takeIf { it.isReceiveFinishStatus() } }
        // The bytes saved under the resent item's uri must match p3.png.
        assertArrayEquals(photos[1].readBytes(), media.files.getValue(ContentUris.parseId(again.fileUri!!)).readBytes())
    }

    @Test
    fun scannedQrCodeOfAReceiverConnects() {
        // Since Android 10 a phone sees its own P2P address as 02:00:00:00:00:00, and that is what
        // its QR code carries; the sender learns the real one from the DNS-SD answer.
        val receiver = openReceiver(WlanConstants.D_MAC)
        // The QR code is rendered by QrHelper and decoded to text, as a scanner would return it.
        val qrText = decodeQr(runBlocking {
            QrHelper.getQrCodeBitmap(app, with(P2PInfo) { receiver.service.helper!!.p2PInfo.toQrCode() })
        })
        val sender = openSender()
        sender.findViewById<View>(R.id.btn_scan_qr_sm).performClick()
        val scan = shadowOf(sender).nextStartedActivityForResult
        // Answers the scan request with RESULT_OK and the decoded text.
        shadowOf(sender).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qrText))
        idle()
        // The receiver is announced only after the wait screen opens, carrying a real address
        // instead of D_MAC.
        connectThrough(nextStarted(SendWaitPPActivity::class.java.name)!!, receiver) {
            announceReceiver(receiver.service.helper!!.p2PInfo, "aa:bb:cc:00:00:01")
        }
    }

    @Test
    fun wrongQrTextShowsErrorAndConnectsNothing() {
        val sender = openSender()
        sender.findViewById<View>(R.id.btn_scan_qr_sm).performClick()
        val scan = shadowOf(sender).nextStartedActivityForResult
        // A scan result that does not parse as a share code.
        shadowOf(sender).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "not a share code"))
        idle()
        // The latest toast must contain the QR error text, no wait screen may start, and the send
        // screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("二维码发生错误"))
        assertNull(nextStarted(SendWaitPPActivity::class.java.name))
        assertTrue(!sender.isFinishing)
    }
}
