/*
 * Every hotspot call looks WifiManager's methods up by name through reflection on each use. Any
 * failure, including a missing method or a refused call, turns into false or an empty
 * WifiConfiguration instead of an exception. openWifiAp and closeAp share setWifiApEnabled, and
 * openApSetting leaves the switch to the user in the system's settings.
 */
package com.quavitia.tools.file.share.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.provider.Settings
import com.quavitia.tools.file.share.core.udp.UdpHelper

/**
 * Wi-Fi hotspot access through WifiManager's hidden methods, for builds before the local-only
 * hotspot (API 26).
 */
object WifiApUtils {

    private fun wifiManager(ctx: Context): WifiManager =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @JvmStatic
    fun isApOn(ctx: Context): Boolean = try {
        // A missing method or a null or non-Boolean result lands in the catch and reads as off.
        val method = WifiManager::class.java.getDeclaredMethod("isWifiApEnabled")
        method.isAccessible = true
        method.invoke(wifiManager(ctx)) as Boolean
    } catch (e: Throwable) {
        false
    }

    @JvmStatic
    fun getConfiguration(ctx: Context): WifiConfiguration = try {
        val method = WifiManager::class.java.getDeclaredMethod("getWifiApConfiguration")
        method.isAccessible = true
        // A null result gives a new empty configuration, so callers never get null.
        method.invoke(wifiManager(ctx)) as? WifiConfiguration ?: WifiConfiguration()
    } catch (e: Throwable) {
        WifiConfiguration()
    }

    /** Turns Wi-Fi off (a device can't be client and hotspot at once) and opens a WPA2 hotspot. */
    @JvmStatic
    fun openWifiAp(ctx: Context, ssid: String, pwd: String): Boolean {
        val manager = wifiManager(ctx)
        @Suppress("DEPRECATION")
        if (manager.isWifiEnabled) manager.isWifiEnabled = false
        val config = WifiConfiguration().apply {
            SSID = ssid
            preSharedKey = pwd
            allowedKeyManagement.set(4) // KeyMgmt.WPA2_PSK, hidden
        }
        return setWifiApEnabled(manager, config, true)
    }

    @JvmStatic
    fun closeAp(ctx: Context): Boolean = setWifiApEnabled(wifiManager(ctx), null, false)

    private fun setWifiApEnabled(manager: WifiManager, config: WifiConfiguration?, enabled: Boolean): Boolean =
        try {
            // getMethod finds only public methods, and the second parameter must be the primitive
            // boolean for the lookup to match.
            val method = WifiManager::class.java.getMethod(
                "setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType
            )
            // The Boolean is the manager's own answer; any exception, including one wrapped by
            // invoke, gives false.
            method.invoke(manager, config, enabled) as Boolean
        } catch (e: Throwable) {
            false
        }

    /** Every non-loopback IPv4 address of this device. */
    @JvmStatic
    fun getLocalAllIP(): ArrayList<String>? = UdpHelper.getLocalAllIP()

    /** Opens the system's tethering settings so the user can turn the hotspot on. */
    @JvmStatic
    fun openApSetting(activity: Activity) {
        val intent = Intent().apply {
            // Names the Settings app's tethering screen directly; NEW_TASK is added to the intent.
            component = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            // When that component is missing, startActivity throws and the general wireless
            // settings open instead.
            activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }
}
