/*
 * Bottom popup offering camera and gallery choices. One caller-supplied listener is attached to
 * both rows, so it must tell the two clicks apart by view id.
 */
package com.quavitia.tools.file.share.weight

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.quavitia.tools.file.share.R
import com.lxj.xpopup.core.BottomPopupView

@SuppressLint("ViewConstructor")
class TakePhotoPopup(context: Context, private val itemOnClickListener: View.OnClickListener) : BottomPopupView(context) {

    private fun setClickListener(clickListener: View.OnClickListener) {
        findViewById<LinearLayout>(R.id.layout_camera).setOnClickListener(clickListener)
        findViewById<LinearLayout>(R.id.layout_gallery).setOnClickListener(clickListener)
    }

    override fun getImplLayoutId(): Int {
        return com.quavitia.tools.file.share.R.layout.take_photo_pop
    }

    /**
     * Listeners are attached here, not in the constructor, because the rows are only findable once
     * the popup has created its content from getImplLayoutId.
     */
    override fun onCreate() {
        super.onCreate()
        setClickListener(itemOnClickListener)
    }

    override fun onShow() {
        super.onShow()
    }
}
