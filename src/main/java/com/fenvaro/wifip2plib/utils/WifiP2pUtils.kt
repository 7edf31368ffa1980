/*
 * Wraps the asynchronous WifiP2pManager connect and createGroup requests behind a fine-location
 * permission check, reporting each outcome through a (success, reason) callback. A reason of -1
 * marks results that carry no framework code: a denied permission, or success. The manager and
 * channel are passed in by the caller, so the channel must already come from
 * WifiP2pManager.initialize. A separate helper turns device status codes into Chinese display
 * labels.
 */
package com.fenvaro.wifip2plib.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import androidx.core.content.ContextCompat

object WifiP2pUtils {
    fun connectDevice(
        context: Context,
        wifiP2pDevice: WifiP2pDevice,
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        callback: ((success: Boolean, reason: Int) -> Unit)
    ) {
        // Without fine location the manager is never called, and the denial is reported at once as
        // (false, -1).
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback(false, -1)
            return
        }
        val config = WifiP2pConfig()
        // The target address and push-button WPS setup are applied only when the fresh config's
        // deviceAddress is non-null.
        if (config.deviceAddress != null) {
            config.deviceAddress = wifiP2pDevice.deviceAddress
            config.wps.setup = WpsInfo.PBC
        }
        // Returns immediately; the listener fires later on the looper the channel was initialized
        // with.
        wifiP2pManager.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                callback(true, -1)
            }

            // reason is a WifiP2pManager code such as ERROR, P2P_UNSUPPORTED or BUSY, forwarded
            // unchanged.
            override fun onFailure(reason: Int) {
                val errorInfo = "连接 failure:$reason"

                callback(false, reason)
            }
        })
    }

    fun createGroup(
        context: Context,
        wifiP2pManager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        callback: ((success: Boolean, reason: Int) -> Unit)
    ) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback(false, -1)
            return
        }

        // On success this device becomes group owner of a new P2P group.
        wifiP2pManager.createGroup(channel, object : WifiP2pManager.ActionListener {

            override fun onSuccess() {
                callback(true, -1)
            }

            override fun onFailure(reason: Int) {
                val errorInfo = "createGroup failure:$reason"

                callback(false, reason)
            }
        })
    }

    /**
     * Any code outside the five WifiP2pDevice states falls through to the unknown label.
     */
    fun getDeviceStatus(deviceStatus: Int): String {
        return when (deviceStatus) {
            WifiP2pDevice.AVAILABLE -> "可用的"
            WifiP2pDevice.INVITED -> "邀请中"
            WifiP2pDevice.CONNECTED -> "已连接"
            WifiP2pDevice.FAILED -> "失败的"
            WifiP2pDevice.UNAVAILABLE -> "不可用的"
            else -> "未知"
        }
    }
}
