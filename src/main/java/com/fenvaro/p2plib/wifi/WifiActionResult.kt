package com.fenvaro.p2plib.wifi

import android.net.wifi.p2p.WifiP2pManager

/**
 * The result of wifi p2p action.
 */
enum class WifiActionResult(val code : Int) {
    /**
     * -1 lies outside the non-negative WifiP2pManager failure reason codes used below.
     */
    Success(-1),

    Error(WifiP2pManager.ERROR),

    Busy(WifiP2pManager.BUSY),

    Unsupported(WifiP2pManager.P2P_UNSUPPORTED);
}
