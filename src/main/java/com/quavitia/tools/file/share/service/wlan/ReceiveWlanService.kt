/*
 * Runs the receiving side of a Wi-Fi P2P transfer as a bound service. A lazily built
 * WifiP2PReceive publishes its own device info, socket pairs and disconnects through LiveData
 * observed with the service as owner. Each event goes to the registered WlanInterface listeners,
 * and a socket pair is also wrapped in a SocketIoTransfer. create() must run before device info is
 * replayed to new listeners, and destroyIt() releases the helper only if create() ran.
 */
package com.quavitia.tools.file.share.service.wlan

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.core.scan.hepler.WifiP2PReceive
import com.quavitia.tools.file.share.core.transfer.SocketIoTransfer
import com.quavitia.tools.file.share.util.log.logV

import java.net.Socket

class ReceiveWlanService : AbstractWifiP2PService() {

    /**
     * Null when the system service is not a WifiP2pManager, which turns every helper call into a
     * no-op; the observers are attached once, on first access.
     */
    private val helperLazy = lazy {
        val manager = getSystemService(Context.WIFI_P2P_SERVICE)
        if (manager is WifiP2pManager) {
            WifiP2PReceive(application, manager).apply {
                mDeviceLiveData.observe(this@ReceiveWlanService) { onDeviceChanged(it) }
                transferLiveData.observe(this@ReceiveWlanService) { onTransferSocketReady(this, it) }
                disConnectDevice.observe(this@ReceiveWlanService) { onDeviceDisconnected(it) }
            }
        } else {
            null
        }
    }
    val helper: WifiP2PReceive?
        get() = helperLazy.value

    @Volatile
    var isCreate: Boolean = false

    private val connectListeners = mutableListOf<WlanInterface>()

    private fun onDeviceDisconnected(deivce: String?) {
        if (deivce==null){return}
        connectListeners.forEach { it.disConnectDevice(deivce) }
        "ReceiveWlanSer disConnectDevice:$deivce"
    }

    private fun onTransferSocketReady(receive: WifiP2PReceive, it: Pair<Socket, Socket>) {
        try {
            // The ViewModelStore returns the same SocketIoTransfer while the store lives, so a
            // later socket pair is passed to that same instance.
            val transfer = ViewModelProvider(
                this.viewModelStore,
                AndroidViewModelFactory(application)
            ).get(SocketIoTransfer::class.java)
            logV("ReceiveWlanService()  local = ${it.first.localSocketAddress}, remote = ${it.first.remoteSocketAddress} , local = ${it.second.localSocketAddress} ,remote = ${it.second.remoteSocketAddress}")
            transfer.set(it.first, it.second)
            setTransferInterface(transfer)
            connectListeners.forEach { it.connect() }
            // Runs after the listeners have been told. It is skipped along with them if any
            // earlier step throws, and the exception is only printed.
            receive.socketIsCreated()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun onDeviceChanged(it: P2PInfo?) {
        logV("ReceiveWlanService mDeviceLiveData $it")
        if (it != null){
            connectListeners.forEach {  l ->
                l.onSelfDevice(it)
            }
        }
    }

    override fun destroyIt() {
        super.destroyIt()
        // Guarded so that a service that never ran create() does not build the helper just to
        // release it.
        if (isCreate) {
            logV("ReceiveWlanService destroyIt")
            helper?.release()
            isCreate = false
        }
    }

    inner class SendWlanBinder : Binder() {
        /**
         * Bound clients get the service object itself and call create() and the listener methods
         * on it directly.
         */
        val service: ReceiveWlanService get() = this@ReceiveWlanService
    }

    private val binder: SendWlanBinder = SendWlanBinder()
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        logV("ReceiveWlanService onDestroy")
    }

    fun addConnectListener(listener: WlanInterface){
        // With no WifiP2PReceive, the listener is not registered at all. A new listener is caught
        // up first: it gets its own device when an address is known and create() has run, and
        // connect() when a transfer already exists.
        helper?.let {
            logV("ReceiveWlanService addConnectListener ${it.p2PInfo}")
            if(it.p2PInfo.deviceAddress.isNotEmpty() && isCreate)
                listener.onSelfDevice(it.p2PInfo)
            if (transfer != null){
                listener.connect()
            }
            connectListeners.add(listener)
        }
    }

    fun removeConnectListener(listener: WlanInterface){
        connectListeners.remove(listener)
    }

    /**
     * 初始化 Wlan 设备连接状态的维护，只执行一次
     */
    fun create(){
        if (!isCreate) {
            helper?.create()
            isCreate =true
        }
    }
}
