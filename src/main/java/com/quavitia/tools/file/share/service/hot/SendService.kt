/*
 * A bound service on the sending side that joins the Wi-Fi network described by an IpInfo, starts
 * the hot client connection, and installs a SocketIoTransfer once that connection delivers its
 * pair. The Bluetooth command, hot connection and Wi-Fi helper are built lazily. Both ViewModels
 * come from the service's own viewModelStore, and their LiveData is observed with the service as
 * lifecycle owner. Progress goes to sendCmdInterface and to the registered SendConnectInterface
 * listeners. onCreate registers a Wi-Fi change receiver that retries the connection when buildQ()
 * is false, and onDestroy unregisters it and closes the coroutine scope.
 */
package com.quavitia.tools.file.share.service.hot

import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.core.cmd.BtClientCommand
import com.quavitia.tools.file.share.core.connect.hot.HotClientConnect
import com.quavitia.tools.file.share.core.transfer.SocketIoTransfer
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.service.BaseTransferService
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SendService : BaseTransferService() {

    /**
     * Returned from onBind, so clients in the same process can call getService and use this
     * instance directly.
     */
    private val binder = SendBinder()

    private val wifiApHelperLazy = lazy {
        WifiApConnectHelper(application)
    }

    internal val wifiApHelper by wifiApHelperLazy

    /**
     * Because the ViewModel lives in this service's viewModelStore, every get call returns the
     * same instance while the store lives. The observers forward server info and disconnect events
     * to sendCmdInterface and skip null values. An event that arrives while sendCmdInterface is
     * null is dropped.
     */
    private val btCommandLazy = lazy {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)
        ).get(BtClientCommand::class.java).also { btClientCommand ->
            btClientCommand.getServerInfo().observe(this) {
                if (it != null) {
                    sendCmdInterface?.devInfo(it)
                }
            }

            btClientCommand.disConnect.observe(this) {
                if (it != null) {
                    sendCmdInterface?.disConnect(it)
                }
            }
        }
    }

    internal val btCommand by btCommandLazy

    /**
     * Nothing guards against duplicates. A listener added twice is notified twice, and each
     * removeConnectListener call removes one occurrence.
     */
    private var connectListeners: MutableList<SendConnectInterface> = mutableListOf()

    private val hotConnectLazy = lazy {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)
        ).get(HotClientConnect::class.java).also { clientConnect ->
            clientConnect.transferLiveData.observe(this) {
                logV("transferLiveData SendService")
                logV("transferLiveData SendService ${connectListeners.size}")
                connectListeners.forEach {
                    it.connect()
                }
                btCommand.release()
                // The instance comes from the same store, so a later emission reuses it and calls
                // set again with the new pair.
                val socketIoTransfer = ViewModelProvider(
                    viewModelStore,
                    ViewModelProvider.AndroidViewModelFactory(application)
                ).get(SocketIoTransfer::class.java).apply {
                    set(
                        it.first,
                        it.second
                    )
                }
                setTransferInterface(socketIoTransfer)
            }

            // The emitted value is ignored. Only the listeners hear about the disconnect, through
            // errorConnect.
            clientConnect.disConnect.observe(this) {
                connectListeners.forEach {
                    it.errorConnect()
                }
            }
        }
    }

    internal val hotConnect by hotConnectLazy

    var sendCmdInterface: SendCmdInterface? = null

    fun addConnectListener(listener: SendConnectInterface) {
        logV("addConnectListener ${listener.javaClass.name}")
        connectListeners.add(listener)
    }

    fun removeConnectListener(listener: SendConnectInterface) {
        logV("removeConnectListener ${listener.javaClass.name}")
        connectListeners.remove(listener)
    }

    inner class SendBinder : Binder() {
        fun getService(): SendService = this@SendService
    }

    override fun onBind(intent: Intent): IBinder {
        // The base result is discarded, so callers always receive the SendBinder.
        super.onBind(intent)
        logV("SendService onBind")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter()
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // This first reference to netChangeReceiver is what constructs the receiver.
        registerReceiver(netChangeReceiver, intentFilter)
    }

    /**
     * Children run on the main dispatcher. SupervisorJob keeps one failing child from cancelling
     * the others. Nulling the scope in onDestroy makes later scope?.launch calls from Wi-Fi
     * callbacks do nothing.
     */
    private var scope: CloseableCScope? = CloseableCScope(SupervisorJob() + Dispatchers.Main)

    override fun onDestroy() {
        super.onDestroy()
        logV("SendService onDestroy")
        btCommand.release()
        scope?.close()
        scope = null
        unregisterReceiver(netChangeReceiver)
    }

    fun startScan() {
        logV("SendService startScan 1")
        btCommand.search()
    }

    var ipInfo: IpInfo? = null

    /**
     * Acts only while transfer is null, ipInfo is set, and buildQ() is false. If the device is
     * already on the stored SSID, the hot connection is started. Otherwise the stored credentials
     * are used to rejoin, and that result is only logged.
     */
    private val netChangeReceiverLazy = lazy {
        NetworkConnectChangedReceiver(application) {
            if (transfer == null) {
                ipInfo?.let { ipInfo ->
                    logV("tryConnect ipInfo.ssid = ${ipInfo.ssid}, getCurrentWifiSSID = ${wifiApHelper.helper.currentWifiSSID},isGivenWifiConnect = ${
                        wifiApHelper.helper.isGivenWifiConnect(ipInfo.ssid)
                    }")
                    if (!buildQ()) {
                        val isGivenWifiConnect = wifiApHelper.helper.isGivenWifiConnect(ipInfo.ssid)
                        if (isGivenWifiConnect) {
                            hotConnect.tryConnect()
                        } else {
                            logV("senService tryConnect error ${ipInfo.ssid}")
                            wifiApHelper.connectWifi(
                                ipInfo.ssid,
                                ipInfo.prePwd
                            ) { network, status ->
                                logV("senService tryConnect reConnect ${ipInfo.ssid}, connect status = $status")
                            }
                        }
                    }
                }

            }

        }
    }
    private val netChangeReceiver by netChangeReceiverLazy

    /**
     * Wi-Fi is switched on before either join path runs.
     */
    fun tryConnect(ipInfo: IpInfo, bluetoothInfo: BtInfo?) {

        logV("SendService tryConnect ${ipInfo.toJson()}")
         wifiApHelper.openWifi()
        if (buildQ()) {
            wifiApHelper
                .connectWifi(
                    ipInfo.ssid,
                    ipInfo.prePwd
                ) { network, status ->
                    scope?.launch(Dispatchers.Main) {
                        logV("tryConnect ipInfo.ssid = ${ipInfo.ssid}, getCurrentWifiSSID = ${wifiApHelper.helper.currentWifiSSID},isGivenWifiConnect = ${
                            wifiApHelper.helper.isGivenWifiConnect(ipInfo.ssid)
                        }")
                        if (status) {
                            sendCmdInterface?.startConnect()
                            btCommand.stopSearch()
                            // The Network from onAvailable is passed on so the hot connection can
                            // use that specific network.
                            hotConnect.tryConnect(network)
                            bluetoothInfo?.let {
                                btCommand.sendStartConnect(it)
                            }
                            
                        } else {
                            logV("buildQ connectWifi error")
                        }
                    }

                }
        } else {
            logV("senService tryConnect ${ipInfo.ssid}")
            val isGivenWifiConnect = wifiApHelper.helper.isGivenWifiConnect(ipInfo.ssid)
            // When the device is already on the SSID, the connection starts immediately. On this
            // path no Bluetooth start message is sent and startConnect is not called.
            if (isGivenWifiConnect) {
                hotConnect.tryConnect()
            } else {

                wifiApHelper.connectWifi(
                    ipInfo.ssid,
                    ipInfo.prePwd
                ) { network, state ->
                    logV("isGivenWifiConnect = ${wifiApHelper.helper.isGivenWifiConnect(ipInfo.ssid)}")
                    if (state) {
                        // Storing ipInfo only on success is what lets the change receiver finish
                        // the connection once the network comes up.
                        this@SendService.ipInfo = ipInfo
                    } else {
                        logV("connectWifi error")
                    }
                    // These steps run whether or not the join succeeded.
                    bluetoothInfo?.let {
                        btCommand.sendStartConnect(it)
                    }
                    sendCmdInterface?.startConnect()
                    btCommand.stopSearch()
                }

            }
        }
    }

    fun releaseConnect() = releaseCmd()


    fun releaseCmd() {
    }


    /**
     * Delegates through releaseConnect to releaseCmd.
     */
    fun releaseTransfer() = releaseConnect()


    /**
     * destroyIt comes from the base class. onDestroy, which stopSelf eventually triggers, calls
     * btCommand.release a second time.
     */
    fun stopIt() {
        destroyIt()
        btCommand.release()
        stopSelf()
    }

}
