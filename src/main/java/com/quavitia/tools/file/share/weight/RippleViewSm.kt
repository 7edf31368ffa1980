/*
 * Draws concentric circles centred in the view and moves them outward from a background coroutine.
 * The loop that start launches changes the shared queue of RV rings every 30 ms and then calls
 * postInvalidate; onDraw reads the same queue on the UI thread, so the rings live in a concurrent
 * queue. Each tick a ring grows by px(2f) and loses 4 alpha. A ring is dropped once its radius
 * passes half the width plus px(50f), and a new ring is added once the smallest radius is more
 * than twice the starting radius. stop cancels the job so that a later start can launch a new one.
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

class RippleViewSm @JvmOverloads constructor(
    c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {

    private val onePaint by lazy { Paint() }
    val color by lazy { ContextCompat.getColor(context, R.color.ripple_blue_sm) }
    val r by lazy { Color.red(color) }
    val g by lazy { Color.green(color) }
    val b by lazy { Color.blue(color) }
    val a by lazy { 170 }
    private val tPx by lazy { px(26f) }
    /**
     * Holds one ring from the start, so something is drawn before start is called.
     */
    val list: ConcurrentLinkedQueue<RV> = ConcurrentLinkedQueue<RV>().apply {
        add(RV(tPx, a))
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val cX = width / 2f
        val cY = height / 2f
        list.forEach {
            // Each ring uses the base colour's red, green and blue with its own alpha, so older
            // rings look fainter.
            onePaint.color = Color.argb(it.a, r, g, b)
            canvas?.drawCircle(cX, cY, it.radius, onePaint)
        }
    }

    private var animJob: Job? = null

    fun start() {
        // This null check stops a repeated call from launching a second loop; stop clears it.
        if (animJob == null) {
            animJob = GlobalScope.launch(CoroutinesHelper.IO) {
                if (!this.isActive) return@launch
                delay(30)
                while (true) {
                    val rm = list.filter {
                        (width / 2) + px(50f) < it.radius
                    }
                    rm.forEach {
                        list.remove(it)
                    }

                    // Ends as the smallest grown radius, or stays at Float.MAX_VALUE if the queue
                    // is empty, which also adds a ring.
                    var mixX = Float.MAX_VALUE
                    list.forEach {
                        it.radius += px(2f)
                        // From 170, alpha reaches 0 after 43 ticks (170 / 4 = 42.5) and is held at
                        // 0 from then on.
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
