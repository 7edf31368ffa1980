/*
 * Brings up a Wi-Fi hotspot and hands its IP, SSID, key and BSSID to one WifiApOpen listener,
 * choosing one of three paths by build8() and buildIs71(). On the build8() path the result arrives
 * later in LocalOnlyHotspotCallback, while the WifiApUtils paths report before openWifiAp returns.
 * openWifiAp sets onWifiApOpen and closeWifiAp clears it, so a hotspot that starts after closing
 * is released instead of reported.
 */
package com.quavitia.tools.file.share.service.hot

import android.app.Application
import android.content.Context.WIFI_SERVICE
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation

import androidx.core.content.ContextCompat

import com.quavitia.tools.file.share.helper.build71
import com.quavitia.tools.file.share.helper.build8
import com.quavitia.tools.file.share.helper.buildIs71
import com.quavitia.tools.file.share.helper.toIp
import com.quavitia.tools.file.share.util.WifiApUtils
import com.quavitia.tools.file.share.util.log.logV
import java.util.UUID

class WifiApOpenHelper(val ctx: Application) {

    var onWifiApOpen: WifiApOpen? = null
    /**
     * Set only on the build8() path, and held until closeWifiAp or the next openWifiAp closes it.
     */
    private var hotspotReservation: LocalOnlyHotspotReservation? = null

    fun openWifiAp(open: WifiApOpen) {
        onWifiApOpen = open
        if (build8()) {
            hotspotReservation?.let {
                it.close()
            }
            logV("openWifiAp build8")
            val manager = ctx.getSystemService(WIFI_SERVICE) as WifiManager
            // If either permission is missing, the method returns silently and the listener is
            // never called.
            if (ContextCompat.checkSelfPermission(
                    ctx,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    ctx,
                    android.Manifest.permission.CHANGE_WIFI_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            manager.startLocalOnlyHotspot(object : LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: LocalOnlyHotspotReservation) {
                    super.onStarted(reservation)
                    if (onWifiApOpen == null) {
                        // Nobody is waiting for the hotspot any more, release it right away
                        reservation.close()
                        return
                    }
                    // wifiConfiguration may be null, which leaves SSID and key null while BSSID
                    // falls back to an empty string.
                    hotspotReservation = reservation
                    val SSID = reservation.wifiConfiguration?.SSID
                    val preSharedKey = reservation.wifiConfiguration?.preSharedKey
                    val BSSID = reservation.wifiConfiguration?.BSSID ?: ""
                    // Reads the ip property at start time; if it yields null, the listener is not
                    // called but the reservation stays held.
                    val ip = ip
                    if (ip != null) {
                        onWifiApOpen?.onWifiApOpen(ip, SSID, preSharedKey, BSSID)
                    }
                }

                override fun onStopped() {
                    super.onStopped()
                    logV("app开启热点：热点已关闭")
                }

                override fun onFailed(reason: Int) {
                    super.onFailed(reason)
                    logV("app开启热点：热点开启失败reason:$reason")
                }
            }, null)
        } else if (buildIs71()) {
            // This path only reports a hotspot that is already on; it never turns one on.
            if (WifiApUtils.isApOn(ctx)) {
                val config = WifiApUtils.getConfiguration(ctx)
                val SSID = config.SSID
                val preSharedKey = config.preSharedKey
                val BSSID = config.BSSID
                if (ip != null) {
                    onWifiApOpen?.onWifiApOpen(ip, SSID, preSharedKey, BSSID)
                }
            }
        } else {
            // A fresh random key per hotspot; the peer gets it through onWifiApOpen.
            WifiApUtils.openWifiAp(ctx, "android_share_1", UUID.randomUUID().toString().replace("-", "").take(16))
            // The key passed above is the first 16 of the 32 hex characters of a UUID with its
            // dashes removed.
            val config = WifiApUtils.getConfiguration(ctx)
            val SSID = config.SSID
            val preSharedKey = config.preSharedKey
            val BSSID = config.BSSID
            if (ip != null) {
                onWifiApOpen?.onWifiApOpen(ip, SSID, preSharedKey, BSSID)
            }
        }
    }

    fun closeWifiAp() {
        // Cleared first so that an onStarted still pending closes its reservation instead of
        // reporting it.
        onWifiApOpen = null
        if (build8()) {
            hotspotReservation?.close()
            hotspotReservation = null
        } else if (build71()) {
            WifiApUtils.closeAp(ctx)
        } else {
            WifiApUtils.closeAp(ctx)
        }
    }

    /**
     * Uses the last address from WifiApUtils.getLocalAllIP(), so a list of three yields the third.
     * When that gives no address, it falls back to the DHCP ipAddress converted by toIp().
     * dhcpInfo is read on every call because it is also logged.
     */
    val ip: String?
        get() {
            var ip: String? = null
            // The last local address wins
            WifiApUtils.getLocalAllIP()?.let { allIp ->
                for (i in allIp) {
                    ip = i
                }
            }
            logV("getIp r getLocalAllIP = $ip")
            val autoIP = (ctx.getSystemService(WIFI_SERVICE) as WifiManager).dhcpInfo
            if (ip == null) {
                ip = autoIP.ipAddress.toIp()
            }
            logV("getIp ipAddress = $autoIP")
            return ip
        }
}
