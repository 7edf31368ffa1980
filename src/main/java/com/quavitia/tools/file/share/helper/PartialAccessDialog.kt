/*
 * Shows a three-way choice and hands it to whichever listener is in callback when the user acts.
 */
package com.quavitia.tools.file.share.helper

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.quavitia.tools.file.share.R

/**
 * Offered on Android 14+ when media access was refused: pick some photos and videos, allow all
 * in the app settings, or close. The choice goes to callback.
 */
class PartialAccessDialog(private val context: Context) {

    interface OnActionListener {
        fun onClose()
        fun onSelectPartial()
        fun onOpenSettings()
    }

    /**
     * Read at click time, so it may be set after show(). While it is null, every choice is
     * dropped.
     */
    var callback: OnActionListener? = null

    fun show() {
        // Dismissing by back or an outside tap goes to the cancel listener, which also reports
        // onClose, so each showing ends in exactly one callback.
        AlertDialog.Builder(context)
            .setTitle(R.string.select_permission_title)
            .setMessage(R.string.partial_access_msg_sm)
            .setPositiveButton(R.string.partial_access_select_sm) { _, _ -> callback?.onSelectPartial() }
            .setNeutralButton(R.string.partial_access_settings_sm) { _, _ -> callback?.onOpenSettings() }
            .setNegativeButton(R.string.partial_access_close_sm) { _, _ -> callback?.onClose() }
            .setOnCancelListener { callback?.onClose() }
            .show()
    }
}
