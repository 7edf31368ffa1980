/*
 * Turns Wi-Fi Direct system broadcasts into WifiP2PListener calls. onReceive matches the action
 * against four cases: P2P enabled state, peer list changes, connection changes and this device's
 * details. For peers and connection, it also asks the WifiP2PHelper singleton to request fresh
 * data. The listener is optional and set after construction, so broadcasts arriving before
 * setListener still trigger the helper requests but notify no one.
 */
package com.quavitia.tools.file.share.core.scan.hepler

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

class WifiP2PBroadCastReceiver(
    private val manager: WifiP2pManager?,
    private val channel: WifiP2pManager.Channel
) : BroadcastReceiver() {
    private var listener: WifiP2PListener? = null
    fun setListener(listener: WifiP2PListener?) {
        this.listener = listener
    }

    /**
     * 1.检测网络状态
     * 2.检测搜索设备状态
     * 3.检测连接状态
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null || TextUtils.isEmpty(intent.action)) {
            return
        }
        val action = intent.action
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION == action) {
            /*
             * 检测WiFi P2P是否被启用
             * Wifi 状态监听
             */
            val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
            // A missing extra defaults to -1, which counts as disabled.
            val wifiP2pIsOk = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
            listener?.onWifiP2pEnabled(wifiP2pIsOk)

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION == action) {
            //设备列表改变
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 检查权限
                return
            }
            // Without fine location permission the method returns above, so neither the listener
            // nor requestPeers runs. The list is read from an extra keyed by the action name; when
            // it is absent, the listener is skipped but requestPeers still runs.
            val wifiP2pDeviceList = intent.getParcelableExtra<WifiP2pDeviceList?>(
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION
            )
            wifiP2pDeviceList?.let {
                //刷新列表
                if (listener != null) {
                    listener!!.onPeersAvailable(it.deviceList)
                }
            }

            WifiP2PHelper.getInstance(context).requestPeers()
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION == action) {
            val networkInfo = intent.getParcelableExtra<NetworkInfo>(
                WifiP2pManager.EXTRA_NETWORK_INFO
            )
            // All four conditions must hold. For example, a connected network with no listener
            // falls to the else branch, where the null-safe call does nothing.
            if (networkInfo != null && networkInfo.isConnected && manager != null && listener != null) {
                WifiP2PHelper.getInstance(context).requestConnectInfo()
            } else {
                listener?.onConnectionInfoAvailable(null)//断开连接  重置连接信息
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION == action) {
            val device = intent.getParcelableExtra<WifiP2pDevice?>(
                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE
            )
            // The extra may be absent, so the listener can receive null.
            listener?.onSelfDeviceAvailable(device)
        }
    }
}
