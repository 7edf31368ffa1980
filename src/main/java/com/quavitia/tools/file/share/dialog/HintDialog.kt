/*
 * Shows Wi-Fi AlertDialogs and gates an action on Wi-Fi being on. wifiEmm reads the WifiManager
 * state and either runs the supplied action or prompts through showWifiOpen. That prompt goes
 * through showHintDialog, and its positive button opens the system Wi-Fi settings screen. Every
 * button handler runs the caller's listener and then dismisses the dialog.
 */
package com.quavitia.tools.file.share.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

object HintDialog {

    fun showHintDialog(
        mAct: Activity,
        title: String = "",
        message: String = "",
        pText: String = "",

        nText: String = "",
         sure: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> },
         cancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> }
    ) {
        AlertDialog.Builder(mAct)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(pText) { d, w ->
                sure.onClick(d, w)
                // Dismisses only after the listener has run, so the listener still sees an open
                // dialog. The default listeners do nothing, so those buttons just close the
                // dialog.
                d?.dismiss()
            }
            .setNegativeButton(nText) { d, w ->
                cancel.onClick(d, w)
                d?.dismiss()
            }
            .show()
    }


    fun showWifiOpen(
        mAct: Activity,
        sure: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> },
        cancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> }
    ) {
        showHintDialog(
            mAct,
            "WIFI",
            "需要开启WIFI,是否前往设置页面打开？",
            "确定",
            "取消",
            sure,
            cancel
        )
    }


    /**
     * Calls r at once when Wi-Fi is already on, or when setWifiEnabled(true) returns true below
     * API 29. If the settings screen is opened instead, r is not called here, even after the user
     * turns Wi-Fi on.
     */
    fun wifiEmm(act: Activity, r: () -> Unit = {}) {
        val manager = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // From API 29 (Q) on, apps cannot toggle Wi-Fi themselves, so the only route is sending
        // the user to the settings screen. Earlier versions first try setWifiEnabled(true) and
        // fall back to the prompt when it returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!manager.isWifiEnabled) {
                showWifiOpen(act, { _, _ ->
                    act.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                })
            } else {
                r()
            }
        } else {
            if (!manager.isWifiEnabled) {
                if (!manager.setWifiEnabled(true)) {
                    showWifiOpen(act, { _, _ ->
                        act.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    })
                } else
                    r()
            } else
                r()
        }

    }


}
