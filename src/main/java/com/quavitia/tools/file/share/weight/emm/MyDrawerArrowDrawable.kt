package com.quavitia.tools.file.share.weight.emm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

/**
 * The drawer toggle's icon with a red dot at its top right corner while [isEnabled] is true: the
 * drawer holds something new (the gift apps not yet seen).
 */
class MyDrawerArrowDrawable(context: Context) : DrawerArrowDrawable(context) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    private val dotRadius = 3.5f * context.resources.displayMetrics.density

    var isEnabled: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (isEnabled) {
            val b = bounds
            canvas.drawCircle(b.right - dotRadius, b.top + dotRadius, dotRadius, dotPaint)
        }
    }
}
