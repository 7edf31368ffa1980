package com.quavitia.tools.file.share.weight

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.quavitia.tools.file.share.helper.px

/**
 * One device label of RandomTextView: a round blue badge with the device name as its text.
 */
class RippleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        maxLines = 1
        val pad = px(10f).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        background = GradientDrawable().apply {
            cornerRadius = px(18f)
            setColor(Color.rgb(0x2F, 0x80, 0xED))
        }
    }
}
