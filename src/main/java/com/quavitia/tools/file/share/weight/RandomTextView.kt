package com.quavitia.tools.file.share.weight

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Shows the names of nearby devices as RippleView labels spread over the view. The same name
 * always lands on the same spot, so a refresh does not make the labels jump. A tap on a label is
 * passed to the listener with that label.
 */
class RandomTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val keyWords: MutableList<String> = ArrayList()
    private var listener: ((View) -> Unit)? = null

    fun addKeyWord(keyWord: String) {
        if (!keyWords.contains(keyWord)) keyWords.add(keyWord)
    }

    fun removeKeyWord(keyWord: String) {
        keyWords.remove(keyWord)
    }

    fun setOnRippleViewClickListener(listener: (View) -> Unit) {
        this.listener = listener
    }

    /** Rebuilds the labels from keyWords. */
    fun show() {
        removeAllViews()
        for (word in keyWords) {
            val label = RippleView(context).apply {
                text = word
                setOnClickListener { v -> listener?.invoke(v) }
            }
            addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val seed = abs((child as? RippleView)?.text?.toString().hashCode())
            // Spots spread over the free room by the name's hash.
            val freeW = (w - child.measuredWidth).coerceAtLeast(0)
            val freeH = (h - child.measuredHeight).coerceAtLeast(0)
            val x = if (freeW == 0) 0 else seed % (freeW + 1)
            val y = if (freeH == 0) 0 else (seed / 7) % (freeH + 1)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }
}
