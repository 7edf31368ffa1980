/*
 * Custom view that draws a dotted diagonal line across its bounds in one color. The direction
 * attribute, read once at construction, picks the diagonal: 1 runs from top-left to bottom-right,
 * and any other value runs from bottom-left to top-right. Dots sit step pixels apart along the
 * diagonal.
 */
package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.px
import kotlin.math.sqrt

class LigatureView @JvmOverloads constructor(
    c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {

    private var direction = 1
    private val step by lazy { px(16f) }
    private val radius by lazy { px(2f) }
    /**
     * Computed on the first draw and cached, so it keeps the size from that time.
     */
    private val diagonal by lazy { sqrt((width * width).toDouble() + height.toDouble() * height).toFloat() }
    private val paint: Paint by lazy {
        Paint().apply { color = ContextCompat.getColor(context, R.color.ligature_blue2_sm) }
    }

    init {
        try {
            attrs?.let {
                val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LigatureView)
                direction = typedArray.getInt(R.styleable.LigatureView_direction, 1)
                typedArray.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        var i = step
        while (i < diagonal) {
            // Maps distance along the diagonal to coordinates. For example, a 300×400 view has a
            // diagonal of 500, and i=50 gives x=30 and y=40, or y=360 when reversed.
            val x = i / diagonal * width
            val y = if (direction == 1) {
                i / diagonal * height
            } else {
                height - i / diagonal * height
            }
            canvas?.drawCircle(x, y, radius, paint)
            i += step
        }
    }
}
