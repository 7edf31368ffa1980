/*
 * Shows a small dialog with a BtInfo user's head icon and name, and lets the viewer accept or
 * cancel. createIt supplies both the BtInfo and the sure callback. onViewCreated reads them, and
 * the sure button passes btInfo to the callback before dismissing. onStart sizes the window once
 * the dialog exists.
 */
package com.quavitia.tools.file.share.ui.bthot.scan

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.dpToPx
import com.quavitia.tools.file.share.helper.px

@SuppressLint("MissingPermission")
class UserRequestDialog : DialogFragment() {
    /**
     * Plain lateinit fields are not restored when the fragment is recreated, so a recreated dialog
     * falls into the guard in onViewCreated.
     */
    lateinit var btInfo: BtInfo

    companion object {
        /**
         * Only dialogs built here have btInfo and sure set; a dialog created any other way is
         * dismissed when its view is created.
         */
        fun createIt(btInfo: BtInfo, sure: (BtInfo) -> Unit): UserRequestDialog {
            val d = UserRequestDialog()
            d.btInfo = btInfo
            d.sure = sure
            return d
        }
    }

    /**
     * Runs with btInfo before the dialog dismisses itself.
     */
    lateinit var sure: (BtInfo) -> Unit
    private fun onCancelClick(view: View) {
        // dismissAllowingStateLoss does not throw if the click arrives after the host has saved
        // its state.
        dismissAllowingStateLoss()
    }

    private fun onSureClick(view: View) {
        sure(btInfo)
        dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_show_user_r_sm, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                attributes = attributes.apply {
                    // When attached to an activity the width is dpToPx(300); with no activity it
                    // falls back to MATCH_PARENT.
                    width = activity?.dpToPx(300) ?: ViewGroup.LayoutParams.MATCH_PARENT
                    height = 200f.px().toInt()
                }
            }
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The return keeps the code below from reading uninitialized lateinit fields, which would
        // throw.
        if (!::btInfo.isInitialized || !::sure.isInitialized) {
            dismissAllowingStateLoss()
            return
        }
        //这里初始化
        requireView().findViewById<ImageView>(R.id.iv_sur_use_sm)?.run {
            val u = btInfo.user
            // A non-null result from getHead is set as a drawable resource id; on null, Glide
            // loads u.icon into the view instead.
            HeadIconH.getHead(u.icon)?.run {
                setImageResource(this)
            } ?: Glide.with(this)
                .load(u.icon)
                .into(this)
        }
        requireView().findViewById<TextView>(R.id.tv_sur_use_name_sm)?.run {
            text = btInfo.user.name
        }
        requireView().findViewById<TextView>(R.id.tv_cancel_receive_sm)?.setOnClickListener {
            onCancelClick(it)
        }
        requireView().findViewById<TextView>(R.id.tv_sure_receive_sm).setOnClickListener {
            onSureClick(it)
        }
    }
}
