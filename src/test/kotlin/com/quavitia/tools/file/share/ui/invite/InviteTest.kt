/*
 * Checks the invite feature, which hands the app's own APK to another phone either through a
 * Bluetooth share or over HTTP from a local-only hotspot. ShadowHotspotWifiManager provides the
 * hotspot that Robolectric lacks, and InviteTest runs with that shadow installed. setUp makes sure
 * a file exists at the application's publicSourceDir, because both paths send that file. The HTTP
 * test binds InviteByHotSportService, waits until its onHotspotReady callback reports a port, and
 * then downloads from loopback.
 */
package com.quavitia.tools.file.share.ui.invite

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Robolectric has no local-only hotspot: this one comes up on the next main-looper turn. */
@Implements(WifiManager::class)
class ShadowHotspotWifiManager : ShadowWifiManager() {
    /**
     * The WifiManager this shadow stands for, needed because LocalOnlyHotspotReservation is an
     * inner class created on a WifiManager instance.
     */
    @RealObject
    lateinit var wifiManager: WifiManager

    @Implementation
    fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        // Fixed test credentials secured with WPA2-PSK.
        val config = SoftApConfiguration.Builder()
            .setSsid("invite-test")
            .setPassphrase("pass-1234", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        // With no handler the system answers later on the main looper.
        Handler(handler?.looper ?: Looper.getMainLooper()).post {
            // Answered on a later looper turn, so callers get onStarted asynchronously and never
            // inside their own startLocalOnlyHotspot call.
            callback.onStarted(wifiManager.LocalOnlyHotspotReservation(config))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspotWifiManager::class])
class InviteTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var apk: File

    @Before
    fun setUp() {
        // The installed APK Robolectric names may not be on disk: put one there.
        apk = File(app.applicationInfo.publicSourceDir)
        // An existing file is left untouched; otherwise 50,000 bytes of it % 251 are written, so
        // byte 251 starts the pattern again at 0.
        if (!apk.exists()) {
            apk.parentFile?.mkdirs()
            apk.writeBytes(ByteArray(50_000) { (it % 251).toByte() })
        }
    }

    @Test
    fun bluetoothSendsOwnApk() {
        val activity = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.rlBlueToothButton).performClick()
        val shadow = shadowOf(activity)
        // The chooser is started after asynchronous work, so the test polls for it before taking
        // it.
        waitFor("the share chooser") { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share is aimed at the Bluetooth package and carries a content URI from the app's
        // FileProvider whose path ends with the APK's absolute path.
        assertEquals("com.android.bluetooth", send.`package`)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        assertEquals("com.quavitia.tools.file.share.FileProvider", uri.authority)
        assertTrue(uri.path!!.endsWith(apk.absolutePath))
    }

    @Test
    fun hotspotServiceServesApkOverHttp() {
        // Location and Wi-Fi change permissions are granted before the service is created, and the
        // empty DhcpInfo gives the service DHCP details to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo())
        val intent = Intent(app, InviteByHotSportService::class.java)
        val controller = Robolectric.buildService(InviteByHotSportService::class.java, intent).create()
        // The service is reached through its binder, and the callback keeps only the port, its
        // second argument; zero means not ready yet.
        val binder = controller.get().onBind(intent) as InviteByHotSportService.InviteByHotSportBinder
        var port = 0
        binder.getService().onHotspotReady = { _, p, _, _ -> port = p }
        waitFor("the server port") { port != 0 }
        assertNotEquals(0, port)

        val connection = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
        // A ten-second read timeout makes a stalled server fail the test rather than hang it.
        connection.readTimeout = 10_000
        try {
            assertEquals(200, connection.responseCode)
            assertArrayEquals(apk.readBytes(), connection.inputStream.use { it.readBytes() })
        } finally {
            connection.disconnect()
            // Destroyed in finally so the HTTP server and hotspot are shut down even when an
            // assertion fails.
            controller.destroy()
        }
    }
}
