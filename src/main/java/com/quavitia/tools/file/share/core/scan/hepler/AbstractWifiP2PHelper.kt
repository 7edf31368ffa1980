/*
 * Base class for Wi-Fi Direct helpers: it opens a P2P channel on the main looper at construction,
 * and create() registers a broadcast receiver. The receiver, like the channel, reports to one
 * internal listener. That listener forwards each event to whatever listener setDirectionListener
 * last set, so events before that call are dropped. release() undoes create() by unregistering the
 * receiver and stopping peer discovery; it then closes the coroutine scope, swaps in a fresh one,
 * and closes the channel. Subclasses extend the open create and release methods.
 */
package com.quavitia.tools.file.share.core.scan.hepler

import android.annotation.SuppressLint
import android.app.Application
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.fenvaro.wifip2plib.broadcast.DirectBroadcastReceiver
import com.fenvaro.wifip2plib.callback.DirectActionListener
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.util.log.logV

import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@SuppressLint("MissingPermission")
abstract class AbstractWifiP2PHelper(val ctx: Application, val mP2pManager: WifiP2pManager) {
    private var broadcastReceiver: DirectBroadcastReceiver? = null

    val transferLiveData: MediatorLiveData<Pair<Socket, Socket>> = MediatorLiveData()
    val mDeviceLiveData: MediatorLiveData<P2PInfo> = MediatorLiveData()

    /**
     * This must stay above the init block: initializers run in declaration order, so placing it
     * below would pass null to initialize().
     */
    private val directActionListener =  object : DirectActionListener {
        override fun wifiP2pEnable(enabled: Boolean) {
            directionListener?.wifiP2pEnable(enabled)
        }

        override fun onPeersAvailable(peers: Collection<WifiP2pDevice>) {
            directionListener?.onPeersAvailable(peers)
        }

        override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
            directionListener?.onConnectionInfoAvailable(info)
        }

        override fun onDisconnection(wifiP2pGroup: WifiP2pGroup?) {
            directionListener?.onDisconnection(wifiP2pGroup)
        }

        override fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice) {
            directionListener?.onSelfDeviceAvailable(wifiP2pDevice)
        }

        override fun onChannelDisconnected() {
            directionListener?.onChannelDisconnected()
        }
    }

    val disConnectDevice = MutableLiveData<String>()

    /**
     * 当创建app时发生错误时
     */
    val errorCreate = MutableLiveData<String>()

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. release() closes this
     * scope and replaces it, so the helper can launch work again.
     */
    var scope4Init = CloseableCScope(SupervisorJob() + Dispatchers.IO)

    var mChannel: WifiP2pManager.Channel

    private var directionListener: DirectActionListener? = null

    init {
        // The same object receives channel-lost callbacks, so onChannelDisconnected also reaches
        // the forwarding listener.
        mChannel = mP2pManager.initialize(ctx, Looper.getMainLooper(), directActionListener)
    }

    val p2PInfo = P2PInfo()

    fun setDirectionListener(listener: DirectActionListener) {
        directionListener = listener
    }

    private fun handleDeviceInfo(device: WifiP2pDevice?) {
    }

    @SuppressLint("MissingPermission")
    open fun create() {
        registerReceiver2()

    }

    open fun release() {
        logV("AbstractWifiP2PHelper release")
        releaseDiscover()

        closeQuietly(scope4Init)

        scope4Init = CloseableCScope(SupervisorJob() + Dispatchers.IO)

        // Error is caught as well as Exception, so a failing close cannot escape release().
        try {
            mChannel.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    open fun releaseChannel() {
        mChannel.close()
    }

    open fun releaseDiscover() {
        try {
            // The receiver is unregistered but kept, and create() re-registers the same instance.
            // If unregistering throws, stopPeerDiscovery in the same try is skipped.
            broadcastReceiver?.let {
                ctx.unregisterReceiver(it)
            }

            mP2pManager?.stopPeerDiscovery(
                mChannel, MyActionListener("AbstractWifiP2PHelper stopPeerDiscovery")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            "发生异常:" + e.message
        }
    }

    /**
     * 注册WIFI状态广播接收器
     */
    private fun registerReceiver2() {
        val channel = mChannel

        if (broadcastReceiver == null) {
            broadcastReceiver = DirectBroadcastReceiver(mP2pManager, channel, directActionListener)
        }

        ctx.registerReceiver(broadcastReceiver, DirectBroadcastReceiver.getIntentFilter())

        // requestDeviceInfo exists only from Android 10 (API 29), so older versions get no device
        // info here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mP2pManager.requestDeviceInfo(channel, object : WifiP2pManager.DeviceInfoListener {
                override fun onDeviceInfoAvailable(wifiP2pDevice: WifiP2pDevice?) {

                    handleDeviceInfo(wifiP2pDevice)
                }
            })
        }
    }

}
