/*
 * Drives the FTP sharing feature under Robolectric. The FtpActivity button starts
 * FTPServerService, and a real Apache Commons Net FTPClient then talks to the server over loopback
 * while the test checks the resulting files on emulated external storage. setUp grants storage
 * permissions, mounts storage and reports Wi-Fi as enabled with the loopback address, which is
 * where the client connects. Plain-file tests pin Build.VERSION.SDK_INT to P once the server runs,
 * and tearDown restores the value read at construction because that static field is shared by
 * every test in the run.
 */
package com.quavitia.tools.file.share.ui.ftp

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.ui.ftp.helper.Globals
import com.quavitia.tools.folder.TestMediaProvider
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class FtpServerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before any test overwrites SDK_INT, so tearDown can
     * put the runner's own level back.
     */
    private val sdk = Build.VERSION.SDK_INT
    /**
     * Root of emulated external storage, set in setUp; tests compare what the FTP client did with
     * the files found here.
     */
    private lateinit var storage: File

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Globals outlives each test's Application; the app has one.
        Globals.setContext(app)
        // Marks external storage as mounted so both the served tree and the test's direct file
        // checks work on the same directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Created up front so writing test files into it cannot fail on a missing parent.
        storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(wifi).setConnectionInfo(info)
    }

    @After
    fun tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /**
     * Runs every task queued on the main looper, so that posted UI updates and service callbacks
     * have landed before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The connect-to-computer job: start, serve storage to an FTP client, stop. */
    @Test
    fun startServeAndStop() {
        val activity = Robolectric.buildActivity(FtpActivity::class.java).setup().get()
        idle()
        val button = activity.findViewById<Button>(R.id.btn_ftp_stop_open_ftp)
        assertEquals(app.getString(R.string.startService), button.text.toString())

        // Robolectric only records the start request, so the test takes the recorded intent and
        // runs create and onStartCommand itself (flags 0, start id 1).
        button.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(FTPServerService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(FTPServerService::class.java, started).create().startCommand(0, 1)
        idle()
        assertTrue(FTPServerService.isRunning())
        val port = FTPServerService.getPort()
        assertEquals("ftp://127.0.0.1:$port", activity.findViewById<TextView>(R.id.tv_address_ftp_).text.toString())
        assertEquals(app.getString(R.string.stopService), button.text.toString())

        // Devices before Android 10 serve external storage as plain files (RawFile); Robolectric runs 35,
        // where the MediaStore tree needs a media provider it doesn't have.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // 70,000 bytes with a position-dependent pattern, so a truncated or reordered download
        // fails the array comparison; byte 9 is 9 × 31 = 279, which wraps to 23.
        val bytes = ByteArray(70_000) { (it * 31).toByte() }
        File(storage, "hello.bin").writeBytes(bytes)
        val client = FTPClient()
        client.connect("127.0.0.1", port)
        try {
            // Passive mode makes the client open the data connection itself. Binary type stops
            // FTP's ASCII mode from rewriting line endings in the payload.
            assertTrue(client.login("anonymous", "guest@"))
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            // The server's root is the storage directory, so a file written there directly shows
            // up in the root listing.
            assertTrue(client.listNames().contains("hello.bin"))
            val out = ByteArrayOutputStream()
            assertTrue(client.retrieveFile("hello.bin", out))
            assertArrayEquals(bytes, out.toByteArray())
            assertTrue(client.storeFile("up.txt", ByteArrayInputStream("from computer".toByteArray())))
            assertTrue(client.listNames().contains("up.txt"))
            assertTrue(client.deleteFile("hello.bin"))
        } finally {
            // Closed in finally so the control connection is released even when an assertion
            // fails.
            client.disconnect()
        }
        // Checked on disk after the session ends: the upload must exist with its content, and the
        // deleted file must be gone.
        assertEquals("from computer", File(storage, "up.txt").readText())
        assertFalse(File(storage, "hello.bin").exists())

        // The second click records a stop request; destroy must still be called by hand for the
        // service's teardown to run and for isRunning to turn false.
        button.performClick()
        assertEquals(FTPServerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        idle()
        assertFalse(FTPServerService.isRunning())
        assertEquals(app.getString(R.string.startService), button.text.toString())
    }

    /** Folders: mkdir, cwd with relative and ".." paths, and an upload keeps its own name. */
    @Test
    fun foldersAndRelativePaths() {
        // Started without the activity, since only the server is under test here.
        val service = Robolectric.buildService(FTPServerService::class.java).create().startCommand(0, 1)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        val client = FTPClient()
        client.connect("127.0.0.1", FTPServerService.getPort())
        try {
            assertTrue(client.login("anonymous", "guest@"))
            client.enterLocalPassiveMode()
            assertTrue(client.makeDirectory("pics"))
            assertTrue(client.changeWorkingDirectory("pics"))
            assertEquals("/pics", client.printWorkingDirectory())
            assertTrue(client.storeFile("a.png", ByteArrayInputStream(byteArrayOf(1, 2, 3))))
            // Resolved step by step from /pics: ".." gives /, "pics" gives /pics, and the final
            // ".." gives / again.
            assertTrue(client.changeWorkingDirectory("../pics/.."))
            assertEquals("/", client.printWorkingDirectory())
            // Names from a listing of a subfolder may carry the folder prefix, so only the ending
            // is compared.
            assertTrue(client.listNames("pics").any { it.endsWith("a.png") })
            assertFalse(client.changeWorkingDirectory("nothing-here"))
        } finally {
            client.disconnect()
            service.destroy()
        }
        // The folder on disk holds exactly the uploaded name, with no renaming or extra files.
        assertEquals(listOf("a.png"), File(storage, "pics").list()!!.toList())
    }

    /** From Android 10 the served tree is MediaStore's: an upload keeps its whole name, ".bin" included. */
    @Test
    fun uploadsToTheMediaStoreTreeKeepTheirNames() {
        // A test media provider is registered under MediaStore's authority, because here the
        // runner's own SDK level is kept and the served tree is MediaStore's.
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        // ShareG's tree outlives each test and picks up only ids above those it has seen.
        media.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply { put("_id", 1_000_000) })
        val dir = "$storage/Download/ftp"
        // The target folder's node is looked up in ShareG's shared tree, with the flag true,
        // before the server starts; the client later changes into it by absolute path.
        ShareG.folderGlobal.findFolderNode4Path(dir, true)
        val service = Robolectric.buildService(FTPServerService::class.java).create().startCommand(0, 1)
        val client = FTPClient()
        client.connect("127.0.0.1", FTPServerService.getPort())
        try {
            assertTrue(client.login("anonymous", "guest@"))
            client.enterLocalPassiveMode()
            assertTrue(client.changeWorkingDirectory(dir))
            assertTrue(client.storeFile("from-pc.bin", ByteArrayInputStream(byteArrayOf(1, 2, 3))))
            assertTrue(client.storeFile("x.jpg", ByteArrayInputStream(byteArrayOf(4, 5))))
            // The uploads reach the listing through the media provider, so the test polls until
            // exactly two names appear instead of asserting at once.
            val names = waitFor("both uploads listed") { client.listNames().toSet().takeIf { it.size == 2 } }
            assertEquals(setOf("from-pc.bin", "x.jpg"), names)
        } finally {
            client.disconnect()
            service.destroy()
        }
        // Only the image lands in the Images table, and its first row's display name is checked.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_display_name"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("x.jpg", it.getString(0))
        }
    }

    /** MainActivity's floating "connected to computer" bar shows while the service runs. */
    @Test
    fun floatingBarFollowsService() {
        // MainActivity is reached by name, and a missing class makes assumeTrue skip the test
        // instead of failing it.
        val main = try {
            Class.forName("com.quavitia.tools.file.share.ui.main.MainActivity").asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            null
        }
        assumeTrue("MainActivity is not built", main != null)
        // The service is running before MainActivity is built, so the bar's first state is the
        // running one.
        val service = Robolectric.buildService(FTPServerService::class.java).create().startCommand(0, 1)
        val controller = Robolectric.buildActivity(main!!).setup()
        idle()
        // The view id is resolved by name for the same reason MainActivity is.
        val bar = controller.get().findViewById<View>(app.resources.getIdentifier("layout_connect", "id", app.packageName))
        assertEquals(View.VISIBLE, bar.visibility)
        service.destroy()
        // After destroy the test expects the bar's state to be checked again only on resume, so
        // the activity is paused and resumed before the check.
        controller.pause().resume()
        idle()
        assertEquals(View.GONE, bar.visibility)
    }

    /** With Wi-Fi off the screen offers Wi-Fi settings and no start button. */
    @Test
    fun wifiOffHidesStart() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Overrides setUp's enabled state before the activity is built, so the screen's first
        // layout sees Wi-Fi as off.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED)
        val activity = Robolectric.buildActivity(FtpActivity::class.java).setup().get()
        idle()
        // isShown is false when the view or any parent is hidden, so this holds however the start
        // button is removed.
        assertFalse(activity.findViewById<Button>(R.id.btn_ftp_stop_open_ftp).isShown)
        assertTrue(activity.findViewById<View>(R.id.layout_no_wifi).isShown)
    }
}
