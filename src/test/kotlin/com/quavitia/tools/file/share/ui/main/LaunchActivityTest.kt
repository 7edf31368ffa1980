/*
 * Tests the launcher screen, an AbstractLaunchActivity found through the manifest's launch intent.
 * On first run it shows privacy consent and enables start only while the box is ticked. The
 * privacy screen's accept result ticks that box, and a later run skips consent and reaches
 * MainActivity after an app-open ad. PAUSED looper mode makes delayed tasks run only when the test
 * advances the clock. tearDown destroys the AdHelper singleton so ad state does not carry into the
 * next test.
 */
package com.quavitia.tools.file.share.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity
import net.fenvaro.android.xmlparser.PromotionSDK
import net.fenvaro.android.xmlparser.ads.AdHelper
import net.fenvaro.promotionsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private val mainActivity = "com.quavitia.tools.file.share.ui.main.MainActivity"

    /**
     * Resolved from the manifest's launcher entry, and the !! fails the test when the package
     * declares none.
     */
    private fun launcherIntent(): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The launcher's activity, looked up by the name the manifest gives. */
    private fun launch(): AbstractLaunchActivity {
        // The class name comes from the launch intent and is narrowed to AbstractLaunchActivity,
        // so its members such as mStartButton can be read.
        val type = Class.forName(launcherIntent().component!!.className).asSubclass(AbstractLaunchActivity::class.java)
        return Robolectric.buildActivity(type, launcherIntent()).setup().get()
    }

    @After
    fun tearDown() {
        AdHelper.getInstance().destroy()
    }

    @Test
    fun firstRunShowsPrivacyScreenAndStartOpensMain() {
        assertEquals("com.quavitia.tools.file.share.ui.main.LaunchActivity", launcherIntent().component!!.className)
        val act = launch()
        val start = act.findViewById<Button>(R.id.btn_start)
        val box = act.findViewById<CheckBox>(R.id.cb_privacy)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_privacy).visibility)
        assertEquals(View.VISIBLE, start.visibility)
        // Start stays disabled until consent is given.
        assertFalse(start.isEnabled)

        // The row's words tick and untick the box as the box itself does.
        val row = act.findViewById<View>(R.id.ll_privacy)
        row.performClick()
        assertTrue(box.isChecked && start.isEnabled)
        row.performClick()
        // A second tap on the row unticks the box and disables start again.
        assertFalse(box.isChecked || start.isEnabled)
        box.performClick()
        assertTrue(start.isEnabled)
        start.performClick()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(mainActivity, next.component!!.className)
        assertTrue(act.isFinishing)
        // Finishing the consent clears the flag that makes the consent screen show again; the
        // later-run test sets the same state directly.
        assertFalse(PromotionSDK.isSplashShowAgain(app))
    }

    @Test
    fun privacyPolicyAcceptTicksTheBox() {
        val act = launch()
        act.findViewById<View>(R.id.tv_privacy_policy).performClick()
        // The privacy screen is opened for a result, so the test builds it, taps accept and hands
        // its result back by hand.
        val privacy = shadowOf(act).nextStartedActivityForResult
        assertEquals(PrivacyActivity::class.java.name, privacy.intent.component!!.className)

        val screen = Robolectric.buildActivity(PrivacyActivity::class.java, privacy.intent).setup().get()
        screen.findViewById<View>(net.fenvaro.promotionsdk.R.id.btn_accept).performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(act).receiveResult(privacy.intent, Activity.RESULT_OK, result)

        assertTrue(act.findViewById<CheckBox>(R.id.cb_privacy).isChecked)
        assertTrue(act.findViewById<Button>(R.id.btn_start).isEnabled)
    }

    @Test
    fun laterRunShowsTheAppOpenAdAndThenOpensMain() {
        // With the flag false, the launch counts as a later run, so no start button is created.
        PromotionSDK.setSplashShowAgain(app, false)
        val act = launch()
        assertEquals(null, act.mStartButton)
        // The stand-in answers the app-open load; the countdown shows it after a second and opens
        // the main screen once the ad is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(mainActivity, next.component!!.className)
        assertTrue(act.isFinishing)
    }
}
