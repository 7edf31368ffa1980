/*
 * Keeps a small numbered table of nearby peer devices reported by a bound SendWlanService, and
 * opens the send screen for a device picked from it or read from a QR code. startWlan starts and
 * binds the service and registers a Wi-Fi and connectivity receiver; once bound, wlanInterface is
 * added as the callback and discovery may begin. Device updates reconcile the table through
 * onDevicesChanged, while the receiver pauses or resumes discovery through updateSending,
 * depending on whether FTPServerService is running. stopWlan undoes the binding and the receiver
 * registration, so it expects startWlan to have run first.
 */
package com.quavitia.tools.file.share.ui.qr

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.wifi.WifiManager
import android.os.IBinder

import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.dialog.DialogUtils
import com.quavitia.tools.file.share.helper.NetworkHelper
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.service.wlan.WlanCallback
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.p2p.SendWaitPPActivity

import network.NetworkUtils

class ScanFind {
    var wlanService: SendWlanService? = null
    var lastScanTime: Long = 0L

    private var serviceConnection: ServiceConnection? = null
    /**
     * True after updateSending has stopped discovery; the flag makes stop and resume fire only on
     * a change, not on every repeated call.
     */
    var sending = false
    /**
     * Maps a slot number to a device; a freed slot is reused by the next new device, so numbers
     * stay small.
     */
    private val devices = hashMapOf<Int, P2PInfo>()

    val wlanInterface: WlanCallback by lazy {
        object : WlanCallback {
            override fun onDevicesChanged(devices: MutableCollection<P2PInfo>) {
                super.onDevicesChanged(devices)
                tag.logWlanD {
                    "onDevicesChanged:[size:${devices.size}]$devices"
                }
                // Iterates over a snapshot because entries are removed from the map inside the
                // loop. A stored device is kept when the report has one with the same
                // deviceAddress and instanceName, and that match is removed from the caller's
                // collection so only unseen devices remain; otherwise the stored device is
                // dropped. Example: the map is {0:A, 1:B} and the report is [B, C]; A is dropped,
                // B stays at 1, and C then takes slot 0.
                val newDeviceList = this@ScanFind.devices.toList()
                newDeviceList.forEach { p1 ->
                    val result = devices.firstOrNull { p1.second.deviceAddress == it.deviceAddress && p1.second.instanceName == it.instanceName }
                    if (result != null) {
                        devices.remove(result)
                    } else {
                        this@ScanFind.devices.remove(p1.first)
                    }
                }
                this@ScanFind.lastScanTime = System.currentTimeMillis()
                // At most five devices are kept, each under the smallest free key
                devices.take(5).forEach {
                    if (!this@ScanFind.devices.containsValue(it)) {
                        // Finds the lowest unused key by counting up from zero.
                        var to = 0
                        while (this@ScanFind.devices.containsKey(to)) {
                            ++to
                        }
                        this@ScanFind.devices[to] = it
                    }
                }
            }

            override fun connect() {
                tag.logWlanD { "connected:" }

            }
        }
    }

    var wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            handleWifiState(ctx)
        }
    }


    /**
     * With the FTP server running and Wi-Fi on, the network is refreshed and discovery is resumed
     * if it was paused. Without the server, the table is emptied and discovery is stopped.
     */
    private fun handleWifiState(context: Context) {
        if (FTPServerService.isRunning()) {
            if (NetworkUtils.isWifiEnabled(context)) {
                lastScanTime = System.currentTimeMillis()
                wlanService?.refreshNetwork()
                updateSending(false)
            } else if (NetworkUtils.isWifiEnabled(context)) {
                lastScanTime = System.currentTimeMillis()
                wlanService?.refreshNetwork()
                updateSending(false)
            }
        } else {
            devices.clear()
            updateSending(true)
        }

    }


    /**
     * Does nothing unless a service instance has been connected. Failures from unbindService or
     * unregisterReceiver, such as a receiver that was never registered, are caught and printed.
     */
    fun stopWlan(activity: android.app.Activity) {
        if (wlanService != null) {
            try {
                wlanService?.stopDiscovery()
                wlanService?.removeCallback(wlanInterface)
                if (wlanService != null) {
                    if (serviceConnection != null) {
                        activity.unbindService(serviceConnection!!)
                    }
                    // Clearing the connection lets a later bindWlanService call bind again.
                    serviceConnection = null
                }
                activity.unregisterReceiver(wifiReceiver)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun startWlan(activity: android.app.Activity) {
        // 启动服务并开启扫描
        activity.startService(Intent(activity, SendWlanService::class.java))
        // 绑定并接受wlan，扫描回调
        bindWlanService(activity)
        // 注册wifi或者数据状态广播
        registerWifiReceiver(activity)
    }

    /**
     * Opens the waiting screen for the device, then detaches the callback and unbinds. The Wi-Fi
     * receiver stays registered.
     */
    fun connectToDevice(context: Context, device: P2PInfo) {
        SendWaitPPActivity.start(context, device, true)
        wlanService?.removeCallback(wlanInterface)
        if (wlanService != null) {
            if (serviceConnection != null) {
                context.unbindService(serviceConnection!!)
            }
            serviceConnection = null
        }
    }


    fun bindWlanService(y: android.app.Activity) {
        // Skips binding while a connection object exists, which avoids binding twice.
        if (serviceConnection == null) {
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    tag.logWlanD { "onServiceConnected:" }
                    if (service is SendWlanService.LocalBinder) {
                        wlanService = service.getService()
                        tag.logWlanD { "onServiceConnected  2:$wlanService" }
                        wlanService?.addCallback(wlanInterface)
                        // Discovery starts only when Wi-Fi is on, location is on and permissions
                        // are granted; otherwise the service stays bound but does not scan.
                        if (NetworkUtils.isWifiEnabled(y) && NetworkHelper.isLocationEnabled(y) && DialogUtils.hasPermissions(y)) {
                            tag.logWlanD { "onServiceConnected 3:$wlanService" }
                            wlanService?.startDiscovery()
                        }
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    tag.logWlanD { "onServiceDisconnected:" }
                    // The callback is removed before the reference is dropped, so the lost service
                    // no longer holds it.
                    wlanService?.removeCallback(wlanInterface)
                    wlanService = null
                }
            }
            y.bindService(
                Intent(y, SendWlanService::class.java), serviceConnection!!,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    private fun registerWifiReceiver(activity: android.app.Activity) {
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        }
        activity.registerReceiver(wifiReceiver, filter)
    }

    fun updateSending(send: Boolean) {
        if (send) {
            if (!sending) {
                wlanService?.stopDiscovery()
            }
            sending = true
        } else {
            if (sending) {
                wlanService?.resumeDiscovery()
            }
            sending = false
        }
    }

    fun handleQrResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Parse failures throw into the catch below and are only printed.
            val content = QrHelper.parseResult(requestCode, resultCode, data)
            val p2pInfo = P2PInfo.parse(content)
            var def: P2PInfo? = null
            var ok = false
            // Scans for the first stored device, in map iteration order, whose deviceName equals
            // the scanned one.
            devices.toList().forEach {
                if (!ok && (if (p2pInfo == null) "" else p2pInfo.deviceName) == it.second.deviceName) {
                    def = it.second
                    ok = true
                }
            }
            // A stored match is preferred over the freshly parsed info; with neither, the method
            // returns without connecting.
            var device: P2PInfo? = null
            if (def != null) {
                device = def
            } else if (p2pInfo != null) {
                device = p2pInfo
            }
            if (device == null) {
                return
            }
            connectToDevice(context, device!!)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    companion object {

        var tag: String = ScanFind::class.java.simpleName
    }
}
