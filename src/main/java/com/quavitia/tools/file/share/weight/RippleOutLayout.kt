package com.quavitia.tools.file.share.weight

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import kotlin.math.min

/**
 * A layout that draws three circles growing out of its centre and fading, behind its children,
 * while the animation runs.
 */
class RippleOutLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ripple_blue_sm)
        style = Paint.Style.FILL
    }
    private var fraction = 0f
    private var animator: ValueAnimator? = null

    init {
        setWillNotDraw(false)
    }

    fun startRippleAnimation() {
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                fraction = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopRippleAnimation() {
        animator?.cancel()
        animator = null
        fraction = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (animator != null) {
            val maxRadius = min(width, height) / 2f
            for (i in 0 until 3) {
                val f = (fraction + i / 3f) % 1f
                paint.alpha = ((1f - f) * 120).toInt()
                canvas.drawCircle(width / 2f, height / 2f, maxRadius * f, paint)
            }
        }
        super.onDraw(canvas)
    }
}
