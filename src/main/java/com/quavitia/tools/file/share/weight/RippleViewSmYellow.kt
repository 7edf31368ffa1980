/*
 * Shows a ring animation in the ripple_yellow colour, with rings that start at radius px(20f). A
 * coroutine launched by start runs a 30 ms loop on CoroutinesHelper.IO. Each pass it removes rings
 * wider than half the view width plus px(50f), then grows every other ring by px(2f) and lowers
 * its alpha by 4, and then posts a redraw. onDraw runs on the UI thread and paints every ring in
 * the shared concurrent queue as a filled circle at the centre. Calling stop cancels the loop and
 * clears the job, and only then can start launch it again.
 */
package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.px
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RippleViewSmYellow @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {

    private val onePaint by lazy { Paint() }
    private val color2 by lazy { ContextCompat.getColor(context, R.color.ripple_yellow) }
    private val r2 by lazy { Color.red(color2) }
    val g2 by lazy { Color.green(color2) }
    private val b2 by lazy { Color.blue(color2) }
    val a by lazy { 170 }
    private val tPx by lazy { px(20f) }
    /**
     * Starts with one ring, so the view is not blank before start is called.
     */
    val list: ConcurrentLinkedQueue<RV> =
        ConcurrentLinkedQueue<RV>().apply {
            add(RV(tPx, a))
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val cX = width / 2f
        val cY = height / 2f
        list.forEach {
            // The alpha comes from the ring and the rest of the colour from color2, so fading a
            // ring only needs its alpha changed.
            onePaint.color = Color.argb(it.a, r2, g2, b2)
            canvas?.drawCircle(cX, cY, it.radius, onePaint)
        }
    }

    private var animJob: Job? = null

    fun start() {
        // A non-null job means the loop is already running, so a second call does nothing.
        if (animJob == null) {
            animJob = GlobalScope.launch(CoroutinesHelper.IO) {
                if (!this.isActive) return@launch
                delay(30)
                while (true) {
                    // This test uses the current width, so on a 0-width view that has not been
                    // laid out, any ring larger than px(50f) is removed.
                    val rm = list.filter {
                        (width / 2) + px(50f) < it.radius
                    }
                    rm.forEach {
                        list.remove(it)
                    }

                    var mixX = Float.MAX_VALUE
                    list.forEach {
                        it.radius += px(2f)
                        it.a = maxOf(it.a - 4, 0)
                        mixX = minOf(it.radius, mixX)
                    }
                    //add new Ripple
                    if (mixX > tPx * 2) {
                        list.add(RV(tPx, a))
                    }

                    postInvalidate()
                    if (this@launch.isActive) {
                        delay(30)
                    } else {
                        return@launch
                    }
                }
            }
        }
    }

    fun stop() {
        animJob?.cancel()
        animJob = null
    }

    class RV(var radius: Float, var a: Int)
}
