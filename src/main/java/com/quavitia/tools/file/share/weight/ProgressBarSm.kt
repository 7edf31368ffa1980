/*
 * Bar view that paints a block from a progress-derived top edge down to its bottom, so the painted
 * area shrinks as progress rises.
 */
package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R

class ProgressBarSm @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(c, attrs, defStyleAttr) {

    private var progress = 0f
    private val paint by lazy {
        Paint().apply { color = ContextCompat.getColor(context, R.color.bg_black_sm) }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // For example, height 200 and progress 25 give a top of 50, painting the lower 150 pixels.
        val progressDrawTop = height * progress / 100
        canvas?.drawRect(0f, progressDrawTop, width.toFloat(), height.toFloat(), paint)
    }

    fun setPg(value: Float) {
        // Values outside 0 to 100 are ignored. postInvalidate allows calls off the UI thread.
        if (value in 0.0..100.0) {
            progress = value
            postInvalidate()
        }
    }
}
