/*
 * Receiving side of a hotspot transfer. openWifiAp opens the access point, builds an IpInfo and
 * starts the socket server. The server callback then notifies connect listeners, wifiApOpen and
 * btServerCommand.openListen. When hotServerConnect emits a connection, listeners get connect,
 * btServerCommand stops listening and a SocketIoTransfer is set up. All ViewModels come from the
 * service's own viewModelStore, so they live and are cleared with the service. Clients bind and
 * get the instance through ReceiveBinder.getService.
 */
package com.quavitia.tools.file.share.service.hot

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.core.cmd.BtServerCommand
import com.quavitia.tools.file.share.core.connect.hot.HotServerConnect
import com.quavitia.tools.file.share.core.transfer.SocketIoTransfer
import com.quavitia.tools.file.share.service.BaseTransferService
import com.quavitia.tools.file.share.util.log.logV

class ReceiveService : BaseTransferService() {

    private val wifiApOpenHelper by lazy { WifiApOpenHelper(application) }
    private val receiveBinder by lazy { ReceiveBinder() }
    /**
     * Created lazily. Its LiveData observers use the service as LifecycleOwner, so they detach
     * when the service is destroyed.
     */
    private val btServerCommand by lazy {
        ViewModelProvider(
            viewModelStore, ViewModelProvider.AndroidViewModelFactory(application)
        ).get(BtServerCommand::class.java).apply {
            startConnect.observe(this@ReceiveService) {
                // 客户端开始连接wifi
                cmdInterface?.clientStartConnect()
            }
            // A null MAC value is ignored.
            disConnect.observe(this@ReceiveService) {
                // 断开连接
                it?.let {
                    // 断开连接
                    cmdInterface?.disConnect(it)
                }
            }
        }
    }
    var cmdInterface: ReceiveCmdInterface? = null

    /**
     * Listeners are called in the order they were added. Adding one twice calls it twice, and
     * remove drops only the first occurrence.
     */
    private val connectListeners: MutableList<ReceiveConnectInterface> = mutableListOf()
    fun addConnectListener(connectListener: ReceiveConnectInterface) {
        connectListeners.add(connectListener)
    }

    fun removeConnectListener(connectListener: ReceiveConnectInterface) {
        connectListeners.remove(connectListener)
    }

    var ipInfo: IpInfo? = null
    var wifiApOpen: WifiApOpen? = null

    private val hotServerConnect by lazy {
        ViewModelProvider(
            viewModelStore, ViewModelProvider.AndroidViewModelFactory(application)
        ).get(HotServerConnect::class.java).apply {
            // Each emission is a pair passed to SocketIoTransfer.set. The transfer is taken from
            // the same store, so a later emission sets up the same instance again.
            transferLiveData.observe(this@ReceiveService) {
                "transferLiveData ReceiveService".logV()

                connectListeners.forEach { it.connect() }

                btServerCommand.stopListen()

                setTransferInterface(
                    ViewModelProvider(
                        viewModelStore, ViewModelProvider.AndroidViewModelFactory(application)
                    ).get(SocketIoTransfer::class.java).apply {
                        set(it.first, it.second)
                    }
                )
            }
        }
    }

    inner class ReceiveBinder(
    ) : Binder() {
        fun getService(): ReceiveService = this@ReceiveService
    }

    fun openWifiAp() {
        // IpInfo is built from the hotspot ip, ssid and pwd, with both numeric fields 0. The info
        // is stored in ipInfo before the server starts.
        wifiApOpenHelper.openWifiAp { ip, ssid, pwd, gateway ->
            val info = IpInfo(ip, 0, 0, ssid, pwd)
            ipInfo = info
            // 初始化服务器socket
            try {
                // Exceptions thrown by initServer are printed and swallowed, and the log line
                // below is then skipped.
                hotServerConnect.initServer {
                    connectListeners.forEach { listener ->
                        listener.portHas(info)
                    }
                    // Listeners get the port info first, then wifiApOpen, then btServerCommand
                    // starts listening with the same info.
                    wifiApOpen?.onWifiApOpen(info.ip, info.ssid, info.prePwd, gateway)
                    btServerCommand.openListen(info)
                }
                ("onWifiApOpen ip = $ip，ssid = $ssid " + "，pwd = $pwd").logV()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun closeWifiAp() {
        wifiApOpenHelper.closeWifiAp()
    }

    fun releaseTransfer() {
        releaseConnect()
    }

    fun releaseConnect() {
        releaseCmd()
    }

    fun releaseCmd() {}

    /**
     * stopSelf only asks the system to stop, while destroyIt runs at once. When onDestroy follows,
     * destroyIt, stopListen and closeWifiAp run again.
     */
    fun stopIt() {
        stopSelf()
        destroyIt()
        btServerCommand.stopListen()

        hotServerConnect.onStop()
        closeWifiAp()
    }

    /**
     * super.onBind runs the lifecycle dispatch and shows the foreground notification. Its result
     * is dropped, and the binder is returned instead.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return receiveBinder
    }

    /**
     * super runs destroyIt first. hotServerConnect.onStop is called only from stopIt.
     */
    override fun onDestroy() {
        super.onDestroy()

        "ReceiveService onDestroy".logV()

        btServerCommand.stopListen()

        closeWifiAp()
    }
}
