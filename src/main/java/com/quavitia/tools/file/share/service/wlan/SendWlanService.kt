/*
 * Bound Android service that drives the sending side of a Wi-Fi P2P file share through a lazily
 * built WifiP2PSend helper. Callers bind, get the service from SendWlanBinder, call create()
 * before scanning or connecting, and register WlanInterface listeners. The helper's LiveData
 * streams are observed against the service lifecycle and passed on to every registered listener:
 * own device, device list, disconnected MAC, socket info and established connection. When a
 * connection pair arrives, it is handed to a SocketIoTransfer view model, listeners are told to
 * connect, and peer polling stops. destroyIt() releases the helper only if create() ran.
 */
package com.quavitia.tools.file.share.service.wlan

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.core.scan.hepler.WifiP2PSend
import com.quavitia.tools.file.share.core.transfer.SocketIoTransfer
import com.quavitia.tools.file.share.util.log.logV

class SendWlanService : AbstractWifiP2PService() {

    private var created = false

    /**
     * The helper is built on first use; if the system returns no WifiP2pManager, the value is null
     * and every p2pSend?. call below does nothing.
     */
    private val p2pSendLazy = lazy {
        val wifiP2pManager = getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        return@lazy if (wifiP2pManager == null) {
            Exception().printStackTrace()
            null
        } else {
            WifiP2PSend(application, wifiP2pManager).apply {
                setGroupFormedListener {
                    groupFormedListener?.invoke(it)
                }
                transferLiveData.observe(this@SendWlanService) {
                    it?.let {
                        // The SocketIoTransfer comes from the service's own ViewModelStore, so
                        // repeated emissions reuse the same instance rather than creating a new
                        // one each time.
                        ViewModelProvider(
                            viewModelStore,
                            ViewModelProvider.AndroidViewModelFactory(application)
                        ).get(SocketIoTransfer::class.java).also { transfer ->
                            "SendWlanService()  local = ${it.first.localSocketAddress}, remote = ${it.first.remoteSocketAddress} , local = ${it.second.localSocketAddress} ,remote = ${it.second.remoteSocketAddress}"
                                .logV()
                            transfer.set(it.first, it.second)
                            setTransferInterface(transfer)
                            // Listener notification waits until the lifecycle is at least CREATED,
                            // while peer polling is stopped right away once a transfer is set.
                            lifecycleScope.launchWhenCreated {
                                connectListeners.forEach {
                                    it.connect()
                                }
                            }
                            stopPollRequestPeers()
                        }
                    }
                }
                mDeviceLiveData.observe(this@SendWlanService) { info ->
                    info ?: return@observe
                    connectListeners.forEach {
                        it.onSelfDevice(device = info)
                    }
                }
                deviceLive.observe(this@SendWlanService) {
                    if (it == null) return@observe
                    // The cached list is replaced wholesale so it mirrors only the latest
                    // emission; it is not replayed to listeners added later.
                    devices.clear()
                    devices.addAll(it)
                    connectListeners.forEach {
                        it.deviceList(devices)
                    }
                }
                disConnectDevice.observe(this@SendWlanService) { mac ->
                    if (mac == null) return@observe
                    connectListeners.forEach {
                        it.disConnectDevice(mac = mac)
                    }
                }
                connectSocket.observe(this@SendWlanService) { info ->
                    info ?: return@observe
                    connectListeners.forEach {
                        it.connectSocket(info = info)
                    }
                }
            }
        }
    }

    private val p2pSend by p2pSendLazy

    private val devices:MutableCollection<P2PInfo> = mutableListOf()

    fun registerDNNS(){
        p2pSend?.registerDiscoverDNSService()
    }

    private val binderLazy = lazy {
        SendWlanBinder()
    }
    private val binder by binderLazy

    private val connectListeners = mutableListOf<WlanInterface>()

    fun setGroupFormedListener(listener:(Boolean)->Unit){
        groupFormedListener = listener
    }

    private var groupFormedListener:((Boolean)->Unit)?  = null

    fun removeConnectListener(listener: WlanInterface) {
        connectListeners.remove(listener)
    }

    fun addConnectListener(listener: WlanInterface) {
        // A listener added after the connection already exists gets connect() straight away,
        // because the transfer observer only notifies listeners present when the pair arrived.
        if (transfer != null) {
            listener.connect()
        }
        connectListeners.add(listener)
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun destroyIt() {
        super.destroyIt()
        // The helper is released only if create() ran, so repeated destroy calls do nothing extra.
        if (created) {
            "SendWlanService destroyIt".logV()
            p2pSend?.release()
            created = false
        }
    }

    fun create() {
        if (!created) {
            p2pSend?.create()
            created = true
        }
    }

    fun cancelConnect(p2PInfo: P2PInfo?) {
        p2pSend?.cancelConnect(p2PInfo)
    }

    fun startScan() {
        p2pSend?.startScan()
    }

    fun cancelScan() {
        p2pSend?.cancelScan()
    }

    fun tryConnectDevice(p2PInfo: P2PInfo) {
        // Pending connections are cancelled first, and the new connection is attempted whether
        // that cancel succeeds or fails.
        p2pSend?.cancelAllConnect(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                p2pSend?.tryConnect(p2PInfo)
            }

            override fun onFailure(reason: Int) {
                p2pSend?.tryConnect(p2PInfo)
            }
        })
    }

    inner class SendWlanBinder : Binder() {
        val selfService: SendWlanService
            get() = this@SendWlanService
    }


}
