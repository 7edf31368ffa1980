/*
 * Builds a WPA network entry from an SSID and password, adds it and asks to join. It also reads
 * back the connected SSID, so callers can check they are on the intended network.
 */
package com.quavitia.tools.file.share.helper

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

/**
 * Joins a Wi-Fi network by SSID and password through WifiManager (the path before Android Q) and
 * tells which network the device is on.
 */
@Suppress("DEPRECATION")
class WifiHelper(ctx: Context) {

    enum class WifiCipherType {
        WIFICIPHER_WPA
    }

    private val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Adds the network and asks to join it; false when the system refuses either step.
     */
    fun addNetwork(ssid: String, pwd: String, type: WifiCipherType): Boolean {
        val config = WifiConfiguration().apply {
            // WifiConfiguration reads a value in double quotes as an ASCII SSID or passphrase, and
            // an unquoted value as hex.
            SSID = "\"" + ssid + "\""
            when (type) {
                WifiCipherType.WIFICIPHER_WPA -> {
                    preSharedKey = "\"" + pwd + "\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                }
            }
        }
        val netId = wifiManager.addNetwork(config)
        // addNetwork returns -1 when refused. enableNetwork with true also disables the other
        // saved networks.
        return netId != -1 && wifiManager.enableNetwork(netId, true)
    }

    fun openWifi() {
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
    }

    /**
     * SSID of the network the device is on, without the quotes WifiInfo puts around it.
     */
    val currentWifiSSID: String?
        @SuppressLint("MissingPermission")
        get() = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"")

    /**
     * Compares with the unquoted SSID, exactly and case-sensitively: a network reported as
     * "HomeNet" in quotes matches HomeNet. When no SSID is known, the answer is false.
     */
    fun isGivenWifiConnect(ssid: String): Boolean = currentWifiSSID == ssid
}
