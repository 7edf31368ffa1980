/*
 * Caps this RecyclerView's height at 60% of the screen and decides when a parent may take over a
 * vertical drag. Both touch callbacks record where the press began and block parent interception.
 * onTouchEvent lifts that block only when the list is at its top and the finger has moved down.
 */
package com.quavitia.tools.file.share.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import net.fenvaro.android.xmlparser.utils.ViewUtils

class MaxHeightLayout  : RecyclerView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Raw screen Y of the last ACTION_DOWN, written by both touch callbacks. Move distances are
     * measured from it.
     */
    var startY: Float = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            startY = ev.rawY
            // 1. 一按下就强制父布局不准拦截
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        when (e?.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = e.rawY
                // 2. ACTION_DOWN 时也要强制不拦截
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger is below where it pressed; for example, down at 300 and
                // now at 340 gives 40.
                val moveDirection = e.rawY - startY

                if (!canScrollVertically(-1)) { // 检查是否滑到了顶部
                    if (moveDirection > 0) { // 向下滑动且已到顶部
                        // 3. 在这种特殊情况下，允许父布局拦截
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        // 继续强制不拦截
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else {
                    // 4. 在非顶部时，一直强制不拦截
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return super.onTouchEvent(e)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        // Read after super has measured, so this is the list's natural size under the given specs.
        val childHeight = measuredHeight
        val childWidth = measuredWidth
        // 高度最多为屏幕高度的 60%
        val targetHeight = (ViewUtils.getScreenHeight() * 0.6).toInt()
        // Keeps the smaller of the two. With a 2000px screen the cap is 1200, so an 800px list
        // stays 800 and a 1500px list becomes 1200.
        val finalHeight = if (targetHeight >  childHeight) {
            childHeight
        } else {
            targetHeight
        }
        setMeasuredDimension(childWidth, finalHeight)
    }
}
