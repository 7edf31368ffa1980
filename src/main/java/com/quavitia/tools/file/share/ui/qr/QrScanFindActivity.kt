/*
 * Starts and binds SendWlanService, collects the devices it reports into a small slot-indexed map,
 * and turns a scanned QR result into a P2PInfo that opens SendWaitPPActivity. onCreate starts the
 * service, binds to it and registers a receiver for Wi-Fi state and connectivity broadcasts. Each
 * broadcast calls refreshScan, which restarts the scan while FTPServerService runs and permission
 * is held, and otherwise clears the map and pauses the scan. Once bound, the service reports
 * device lists to wlanInterface, and handleScanResult prefers a device from that map. When a
 * service is bound, onDestroy removes the callback, unbinds and unregisters the receiver.
 */
package com.quavitia.tools.file.share.ui.qr

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.dialog.DialogUtils
import com.quavitia.tools.file.share.helper.NetworkHelper
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.service.wlan.WlanCallback
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.p2p.SendWaitPPActivity
import com.quavitia.tools.file.share.ui.p2p.WlanPermissionActivity
import permission.PermissionHelper

open class QrScanFindActivity : WlanPermissionActivity() {
    companion object {
        var tag = "QrScanFindActivity"
    }


    var wlanService: SendWlanService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set when a scan is restarted and when a device list arrives.
     */
    var lastScanTime: Long = 0L
    /**
     * Holds the last value passed to updateScanning, so true means the scan was paused.
     */
    var scanning: Boolean = false
    /**
     * Maps a slot index to a device; slots are reused from the lowest free number, so an index
     * stays with a device for as long as it keeps being reported.
     */
    private val discoveredDevices = HashMap<Int, P2PInfo>()


    val wlanInterface: WlanCallback by lazy {
        object : WlanCallback {
            override fun connect() {
            }

            override fun onDeviceAdded(info: P2PInfo) {
                super.onDeviceAdded(info)
            }

            /**
             * devices is edited in place: entries already in the map are removed from it, so only
             * new ones remain to be added. The map is walked through a copy so that entries can be
             * removed during the loop. Example: the map {0: A, 1: B} and devices [B, C, D] give
             * this result: A is dropped, B stays in slot 1, C takes slot 0 and D takes slot 2.
             */
            override fun onDevicesFound(devices: MutableCollection<P2PInfo>) {
                super.onDevicesFound(devices)
                // Known devices are dropped from the new list; vanished ones leave the map
                discoveredDevices.toList().forEach { old ->
                    val d = devices.firstOrNull { it.deviceAddress == old.second.deviceAddress && it.instanceName == old.second.instanceName }
                    if (d != null) {
                        devices.remove(d)
                    } else {
                        discoveredDevices.remove(old.first)
                    }
                }
                lastScanTime = System.currentTimeMillis()
                // At most five new devices are added per call, and each one gets the lowest unused
                // index.
                devices.take(5).forEach { d ->
                    if (!discoveredDevices.containsValue(d)) {
                        // first free slot index
                        var index = 0
                        while (discoveredDevices.containsKey(index)) {
                            index += 1
                        }
                        discoveredDevices[index] = d
                    }
                }
            }

            override fun onDeviceRemoved(info: P2PInfo) {
                super.onDeviceRemoved(info)
            }

            override fun onError(s: String) {
                super.onError(s)
            }
        }
    }

    var wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            refreshScan()
        }
    }

    /**
     * When FTPServerService is not running, discovered devices are forgotten and the scan is
     * paused; otherwise the scan restarts only if permission is held.
     */
    public fun refreshScan() {
        if (FTPServerService.isRunning()) {
            if (PermissionHelper.hasPermission(this)) {
                lastScanTime = System.currentTimeMillis()
                this.wlanService?.restartScan()
                updateScanning(false)
            } else {
                if (PermissionHelper.hasPermission(this)) {
                    lastScanTime = System.currentTimeMillis()
                    this.wlanService?.restartScan()
                    updateScanning(false)
                }
            }
        } else {
            discoveredDevices.clear()
            updateScanning(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy until it is stopped.
        this@QrScanFindActivity.startService(
            Intent(
                this@QrScanFindActivity, SendWlanService::class.java
            )
        )
        bindWlanService()
        registerWifiReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (wlanService != null) {
                wlanService?.removeCallback(wlanInterface)
                if (wlanService != null) {
                    serviceConnection?.let { this@QrScanFindActivity.unbindService(it) }
                    serviceConnection = null
                }
                unregisterReceiver(wifiReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun bindWlanService() {
        // Binding happens once; a second call while serviceConnection is set does nothing.
        if (serviceConnection == null) {
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service1: IBinder?) {
                    if (service1 is SendWlanService.LocalBinder) {
                        this@QrScanFindActivity.wlanService = service1.getService()
                        this@QrScanFindActivity.wlanService?.addCallback(wlanInterface)
                        // Listening starts only when permission, an available network and the
                        // listening setting all allow it; otherwise startListening is not called
                        // here.
                        if (PermissionHelper.hasPermission(this@QrScanFindActivity) && NetworkHelper.isNetworkAvailable(
                                this@QrScanFindActivity
                            ) && DialogUtils.isListeningAllowed(this@QrScanFindActivity)
                        ) {
                            this@QrScanFindActivity.wlanService?.startListening()
                        }
                    }
                }

                // Clearing the reference makes later calls through wlanService?. do nothing.
                override fun onServiceDisconnected(name: ComponentName?) {
                    wlanService?.removeCallback(wlanInterface)
                    wlanService = null
                }
            }
            this@QrScanFindActivity.bindService(
                Intent(
                    this@QrScanFindActivity, SendWlanService::class.java
                ), serviceConnection!!, BIND_AUTO_CREATE
            )
        }
    }


    /**
     * pauseScan and resumeScan reach the service only when the flag changes, so repeated calls
     * with the same argument just set the flag again.
     */
    fun updateScanning(paused: Boolean) {
        if (paused) {
            if (!scanning) {
                wlanService?.pauseScan()
            }
            scanning = true
        } else {
            if (scanning) {
                wlanService?.resumeScan()
            }
            scanning = false
        }
    }


    /**
     * Parses the scan result into P2PInfo and prefers a discovered device with the same
     * deviceName, falling back to the parsed info. If both are missing, nothing opens. Any
     * exception is caught and printed.
     */
    fun handleScanResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            val result = QrHelper.parseResult(requestCode, resultCode, data)
            val p2pInfo = P2PInfo.fromString(result)
            val device = discoveredDevices.toList().find {
                it.second.deviceName == (p2pInfo?.deviceName ?: "")
            }?.second ?: p2pInfo
            if (device == null) return
            startSendWait(context, device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The same receiver gets both Wi-Fi state and connectivity changes, so each of them triggers
     * refreshScan.
     */
    fun registerWifiReceiver() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(wifiReceiver, filter)
    }

    fun startSendWait(context: Context, p2PInfo: P2PInfo) {
        SendWaitPPActivity.start(context, p2PInfo)
    }
}
