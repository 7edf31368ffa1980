/*
 * A loop links the steps. The launch intent names a class, Robolectric builds and resumes it, and
 * settle lets posted work run. shadowOf(app).nextStartedActivity then hands over the intent the
 * screen fired, or null, which ends the run. External storage is mounted first, so screens that
 * check it see a phone-like state.
 */
package com.quavitia.tools.file.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn test -Dtest=StartApp`), not a test: surefire's default includes don't name it.
 * It starts the app the way Android does: the Application the manifest names, then the activity of the manifest's
 * MAIN/LAUNCHER intent, then each activity the app starts in turn. On the first-run screen it ticks the privacy box
 * and presses Start, as a person would. It prints each activity and writes a PNG of each screen into target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The host's stand-in for the phone's shared storage, mounted as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        println("Application: ${app.javaClass.name}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no MAIN/LAUNCHER activity")
        var last: Activity? = null
        var step = 0
        // The cap of six stops screens that keep starting each other from looping forever.
        while (intent != null && step < 6) {
            // An intent without an explicit component cannot be mapped to a class here, so the run
            // stops.
            val name = intent.component?.className ?: break
            val type = try {
                Class.forName(name).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("Could not start $name: it is not built yet")
                break
            }
            // setup() drives create, start and resume and makes the activity visible, so its views
            // are laid out before the screenshot.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            println("Started: $name")
            last = activity
            screenshot(activity, "start-${step + 1}-${type.simpleName}.png")
            pressStart(activity)
            intent = shadowOf(app).nextStartedActivity
            step++
        }
        println("Ended on: ${last?.javaClass?.name}")
    }

    private fun pressStart(activity: Activity) {
        val res = activity.resources
        val start = activity.findViewById<View>(res.getIdentifier("btn_start", "id", activity.packageName))
        // Any screen without a shown btn_start ends here, so only the first-run screen gets
        // pressed.
        if (start == null || !start.isShown) return
        activity.findViewById<CompoundButton>(res.getIdentifier("cb_privacy", "id", activity.packageName))
            ?.takeIf { !it.isChecked }?.performClick()
        println("Pressed Start on the first-run screen")
        start.performClick()
        settle()
    }

    private fun settle() {
        // 20 rounds of 250 ms advance the main looper clock by 5 s in total. The short real sleeps
        // give background threads time to post their results.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
    }

    private fun screenshot(activity: Activity, file: String) {
        val view = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // A decor view that was never laid out has zero size, and createBitmap rejects zero. It is
        // then measured and laid out to the full display first.
        if (view.width == 0 || view.height == 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target", file)
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${out.path}")
    }
}
