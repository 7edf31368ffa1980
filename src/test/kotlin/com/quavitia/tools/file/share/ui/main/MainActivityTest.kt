/*
 * Taps each control of the main screen and checks which screen or dialog results. The start helper
 * optionally grants storage, builds MainActivity by name, runs the looper and clears the
 * activities started during start-up. After that, tap can return just the intent that one click
 * produced. Drawer entries sit in the NavigationView's header view rather than its menu, so they
 * are found there. tearDown destroys the AdHelper singleton between tests.
 */
package com.quavitia.tools.file.share.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import com.quavitia.tools.file.share.R
import net.fenvaro.android.xmlparser.ads.AdHelper
import net.fenvaro.android.xmlparser.ads.RewardedVideoAdCreator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Each control of the main screen, tapped on the started screen (looked up by the manifest's name). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ui = "com.quavitia.tools.file.share.ui."

    @After
    fun tearDown() {
        AdHelper.getInstance().destroy()
    }

    /**
     * Passing storage = false keeps the permissions ungranted, so the permission-request path can
     * be tested.
     */
    private fun start(storage: Boolean = true): FragmentActivity {
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val type = Class.forName(ui + "main.MainActivity").asSubclass(FragmentActivity::class.java)
        val act = Robolectric.buildActivity(type).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Start-up may launch activities too, and clearing them keeps those from being taken as
        // the result of the first tap.
        shadowOf(app).clearNextStartedActivities()
        return act
    }

    private fun header(act: Activity): View = act.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

    /**
     * Returns the next started activity after the click and its queued tasks, or null when the
     * click started none.
     */
    private fun tap(view: View): Intent? {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        val act = start()
        assertEquals(ui + "show.activity.LocalActivity", tap(act.findViewById(R.id.fl_home_send_sm))!!.component!!.className)
        assertEquals(ui + "show.activity.SendPermissionActivity", tap(act.findViewById(R.id.fl_home_receive_sm))!!.component!!.className)
        assertEquals(ui + "invite.InviteActivity", tap(act.findViewById(R.id.fl_home_share_sm))!!.component!!.className)
        // The record entry is a toolbar menu item rather than a view, so it is clicked through the
        // shadow and its intent read directly.
        shadowOf(act).clickMenuItem(R.id.toolbar_record)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ui + "record.RecordActivity", shadowOf(app).nextStartedActivity.component!!.className)
        // The floating FTP bar stays hidden while the server is not running.
        assertEquals(View.GONE, act.findViewById<View>(R.id.layout_connect).visibility)
    }

    @Test
    fun sendWithoutStorageAsksForIt() {
        val act = start(storage = false)
        // Without storage the send button starts nothing and instead asks for
        // READ_EXTERNAL_STORAGE.
        assertNull(tap(act.findViewById(R.id.fl_home_send_sm)))
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        // HeadIconH is reached by name, so this file compiles while the helpers are not built.
        val headIcon = Class.forName("com.quavitia.tools.file.share.helper.HeadIconH")
        // The helper is a Kotlin object, so setName is called on the singleton held in its static
        // INSTANCE field, which is read with a null receiver.
        headIcon.getMethod("setName", android.content.Context::class.java, String::class.java)
            .invoke(headIcon.getField("INSTANCE").get(null), app, "Alice")
        val act = start()
        val h = header(act)
        assertEquals("Alice", h.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(ui + "user.UserInfoActivity", tap(h.findViewById(R.id.layout_user_info))!!.component!!.className)
        assertEquals(ui + "ftp.FtpActivity", tap(h.findViewById(R.id.navConnectComputer))!!.component!!.className)
        assertEquals(Intent.ACTION_CHOOSER, tap(h.findViewById(R.id.navShare))!!.action)
        assertEquals("net.fenvaro.android.xmlparser.PrivacyActivity", tap(h.findViewById(R.id.navPrivacyPolicy))!!.component!!.className)
        // Rating opens a market details URI for the app's own package.
        assertEquals("market://details?id=" + app.packageName, tap(h.findViewById(R.id.navRate))!!.dataString)
        assertEquals("net.fenvaro.android.xmlparser.feedback.FeedbackActivity", tap(h.findViewById(R.id.nav_feed_back))!!.component!!.className)
        assertEquals("net.fenvaro.android.xmlparser.gift.GiftWithGameActivity", tap(h.findViewById(R.id.action_recommend))!!.component!!.className)
        // No gift apps are listed, so the drawer's badge stays hidden.
        assertEquals(View.GONE, h.findViewById<View>(R.id.tv_badge).visibility)

        // Remove-ads starts no activity. It adds a fragment tagged with RewardedVideoAdCreator's
        // canonical name.
        tap(h.findViewById(R.id.navRemoveAds))
        assertNotNull(act.supportFragmentManager.findFragmentByTag(RewardedVideoAdCreator::class.java.canonicalName))
    }

    @Test
    fun savePathShowsTheSaveFolder() {
        val act = start()
        val row = header(act).findViewById<View>(R.id.navSavePath)
        val view = tap(row)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The document id names the primary volume and the save folder's path under it.
        assertEquals("primary:Download/share_file", DocumentsContract.getDocumentId(view.data))
        // With no file manager to start, the screen stays and nothing throws.
        shadowOf(app).checkActivities(true)
        assertNull(tap(row))
        assertFalse(act.isFinishing)
    }

    @Test
    fun backAsksForARatingBeforeLeaving() {
        val act = start()
        // Back does not finish the screen; it shows an AlertDialog first.
        act.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertTrue(!act.isFinishing)
    }
}
