/*
 * Builds, but does not show, the pre-send dialog telling the user which of Wi-Fi and location
 * still need turning on. Each hint group is hidden when its condition already holds when the
 * dialog is built. The OK button closes the dialog and then runs the caller's callback, while
 * cancel only closes it.
 */
package com.quavitia.tools.file.share.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.hasLocation
import com.quavitia.tools.file.share.helper.systemLocationServiceIsOpen
import com.quavitia.tools.file.share.ui.ftp.FTPServerService

object SendPermissionDialog {
    /**
     * 创建发送前的WIFI与定位提示框
     */
    fun createDialog(
        context: Context,
        sureCallback: () -> Unit,
    ): AlertDialog {
        val builder = AlertDialog.Builder(context);
        // Declared before the dialog exists so both click lambdas can capture it. It is assigned
        // by builder.create() below, before the returned dialog can be shown or clicked.
        var dialog: AlertDialog? = null
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_send_permission, null)

        val groupWifi = view.findViewById<Group>(R.id.group_wifi)
        val groupLocation = view.findViewById<Group>(R.id.group_location)
        if (FTPServerService.isWifiEnabled()) {
            groupWifi.visibility = View.GONE
        } else {
            groupWifi.visibility = View.VISIBLE
        }
        // The location hint stays visible if either hasLocation or systemLocationServiceIsOpen
        // returns false.
        if (context.hasLocation() && context.systemLocationServiceIsOpen()) {
            groupLocation.visibility = View.GONE
        } else {
            groupLocation.visibility = View.VISIBLE
        }

        view.findViewById<TextView>(R.id.tv_ok)
            .setOnClickListener {
                // OK still works when both hint groups are visible; the callback runs after the
                // dialog is dismissed.
                dialog?.dismiss()
                sureCallback()
            }
        view.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                dialog?.dismiss()

            }
        builder.setView(view)
        dialog = builder.create()
        return dialog
    }


}
