/*
 * Runs PromotionSDK in Robolectric against a local HTTP server. The tests check that the promotion
 * list is downloaded, parsed into GiftEntity rows and counted as new until marked checked. They
 * also check that the exit prompt records a rating and finishes the activity, and that an
 * unreachable server leaves the list empty. The main looper is paused, so load drives it by hand
 * until the SDK's callback delivers a list. The SDK's settings are static and outlive a test, so
 * tearDown clears them after each one.
 */
package net.fenvaro.android.xmlparser

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.ServerSocket
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PromotionSDKTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        // A delay of 0 stops the server at once and frees its port.
        server?.stop(0)
        // The SDK's flags and app list are static, so they are reset here; otherwise a list loaded
        // by one test would be seen by the next.
        PromotionSDK.IS_AMAZON = false
        PromotionSDK.InitAppInfoList(null)
    }

    /**
     * Points both base URLs at the given server, so the request reaches it whichever one the SDK
     * uses. Returns the delivered list, or null if none arrives within 3 seconds.
     */
    private fun load(url: String): ArrayList<*>? {
        PromotionSDK.BASE_URL = url
        PromotionSDK.BASE_URL_ALI = url
        PromotionSDK.IS_AMAZON = false
        val act = Robolectric.buildActivity(GiftWithGameActivity::class.java).setup().get()
        var result: ArrayList<*>? = null
        // The request path is the base URL plus this name, so base ".../promotion" reaches the
        // server's "/promotion/ToolAppList.xml" context.
        PromotionSDK.init(app, "/ToolAppList.xml")
        PromotionSDK.startAppInfoLoadTask(act) { result = it }
        val end = System.currentTimeMillis() + 3000
        // With the looper paused, posted callbacks run only when it is idled. The loop idles it,
        // then sleeps 20 ms to let the load's own work advance, until a result arrives or the
        // 3-second deadline passes.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result
    }

    @Test
    fun giftListIsDownloadedParsedAndCounted() {
        // Port 0 lets the system pick a free port; the chosen port is read back when building the
        // URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/promotion/ToolAppList.xml") { ex ->
                val body = ("<apps><app><package>com.example.gift</package><title>Gift</title>" +
                        "<info>A gift app</info></app></apps>").toByteArray()
                // The declared length must equal the body size for the client to read the whole
                // XML.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val list = load("http://127.0.0.1:${server!!.address.port}/promotion")!!
        assertEquals(1, list.size)
        val gift = list[0] as GiftEntity
        assertEquals("com.example.gift", gift.packageName)
        assertEquals("A gift app", gift.app_info)

        // The downloaded list is handed to the SDK so that the counts below are based on it: one
        // unseen gift gives 1, and after setCheckedGift a recount gives 0.
        PromotionSDK.InitAppInfoList(list)
        PromotionSDK.UpdateNewcount(app)
        assertFalse(PromotionSDK.isAdEmpty())
        assertEquals(1, PromotionSDK.getNewCount())
        PromotionSDK.setCheckedGift(app)
        PromotionSDK.UpdateNewcount(app)
        assertEquals(0, PromotionSDK.getNewCount())
        assertTrue(PromotionSDK.isCheckedGift(app))
    }

    @Test
    fun exitAsksForARatingOnceThenLeaves() {
        val act = Robolectric.buildActivity(GiftWithGameActivity::class.java).setup().get()
        PromotionSDK.exitRate(act)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Picking a rating and then exit finishes the activity and stores APP_RATE as true.
        dialog.findViewById<View>(net.fenvaro.promotionsdk.R.id.iv_3_star).performClick()
        dialog.findViewById<View>(net.fenvaro.promotionsdk.R.id.tv_exit).performClick()
        assertTrue(act.isFinishing)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("APP_RATE", false))

        // Rated, and no gift apps to offer: back leaves at once.
        val next = Robolectric.buildActivity(GiftWithGameActivity::class.java).setup().get()
        // With APP_RATE already stored and no gift list loaded, exitRate finishes the activity
        // without waiting on any dialog.
        PromotionSDK.exitRate(next)
        assertTrue(next.isFinishing)
    }

    @Test
    fun withNothingListeningTheListStaysEmpty() {
        // Binds a loopback port and closes it at once, so nothing listens there and the connection
        // is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        assertNull(load("http://127.0.0.1:$port/promotion"))
        assertTrue(PromotionSDK.isAdEmpty())
        assertFalse(PromotionSDK.isPurchased(app))
    }
}
