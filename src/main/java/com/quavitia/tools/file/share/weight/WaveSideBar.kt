package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.quavitia.tools.file.share.helper.px

/**
 * Contacts A–Z index bar: the letters are drawn top to bottom and the current one is highlighted.
 * Touching or sliding over a letter reports it with visible = true; lifting the finger reports the
 * last one with visible = false.
 */
class WaveSideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val indexItems = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    )
    private var currentStr: String? = null
    private var listener: ((visible: Boolean, index: String?) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = px(11f)
        color = Color.GRAY
    }
    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = px(11f)
        color = Color.rgb(0x1E, 0x88, 0xE5)
        isFakeBoldText = true
    }

    fun setCurrentStr(str: String) {
        if (currentStr != str) {
            currentStr = str
            invalidate()
        }
    }

    fun setOnSelectIndexItemListener(listener: (visible: Boolean, index: String?) -> Unit) {
        this.listener = listener
    }

    private fun itemHeight(): Float = height.toFloat() / indexItems.size

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = itemHeight()
        val x = width / 2f
        for ((i, item) in indexItems.withIndex()) {
            val y = h * i + h / 2 - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(item, x, y, if (item == currentStr) currentPaint else paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val h = itemHeight()
        if (h <= 0) return false
        val i = (event.y / h).toInt().coerceIn(0, indexItems.size - 1)
        val item = indexItems[i]
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                setCurrentStr(item)
                listener?.invoke(true, item)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.invoke(false, item)
        }
        return true
    }
}
