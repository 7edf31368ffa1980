/*
 * Ring progress indicator: a nearly full background arc with a second arc drawn over it, whose
 * sweep grows with progress. Both are stroked inside a rectangle inset by px(4f) on each side.
 * setColor swaps both colors from resource ids, and the change shows on the next draw.
 */
package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.px
import kotlin.math.max

class ProgressBarSmA @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {

    private var progress = 0f
    private val onePaint: Paint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(context, R.color.text_white_sm)
            isAntiAlias = true
            strokeWidth = px(1.5f)
            style = Paint.Style.STROKE
        }
    }
    private val towPaint: Paint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(context, R.color.ripple_blue_sm)
            isAntiAlias = true
            strokeWidth = px(1.5f)
            style = Paint.Style.STROKE
        }
    }
    /**
     * Sized from width and height at the first draw and not recomputed.
     */
    private val rectF by lazy {
        RectF(
            px(4f),
            px(4f),
            width - px(4f),
            height - px(4f)
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Converts percent to degrees, so 50 becomes 180. Both arcs start at 0 degrees, the 3
        // o'clock position, and sweep clockwise.
        val progressDraw = progress / 100 * 360

        // 绘制第一层圆弧
        canvas?.drawArc(rectF, 0f, 359f, false, onePaint)
        // 绘制第二层圆弧
        canvas?.drawArc(rectF, 0f, progressDraw, false, towPaint)
    }

    fun setColor(oneColor: Int, towColor: Int) {
        onePaint.color = ContextCompat.getColor(context, oneColor)
        towPaint.color = ContextCompat.getColor(context, towColor)

    }

    fun setPg(value: Float) {
        // Only values strictly between 0 and 100 are accepted, so 0 and 100 leave the last value
        // unchanged. max lifts 0.5 to 1.
        if (value > 0f && value < 100f) {
            progress = max(value, 1f)
            postInvalidate()
        }
    }
}
