/*
 * Logs the outcome of a Wi-Fi P2P request, tagged with origin; the class is open so callers may
 * override either callback.
 */
package com.quavitia.tools.file.share.core.scan.hepler

import android.net.wifi.p2p.WifiP2pManager

import com.quavitia.tools.file.share.util.log.logV

open class MyActionListener(val origin: String) : WifiP2pManager.ActionListener {
    override fun onFailure(reason: Int) {
        // Known codes get a name and others only the number; for example, BUSY (2) logs "origin
        // onFailure 2 BUSY".
        var errorMsg = "$reason"
        when (reason) {
            WifiP2pManager.P2P_UNSUPPORTED -> {
                errorMsg += " P2P_UNSUPPORTED"
            }
            WifiP2pManager.BUSY -> {
                errorMsg += " BUSY"
            }
        }
        logV("$origin onFailure $errorMsg")
    }

    override fun onSuccess() {
        logV("$origin onSuccess")
    }
}
