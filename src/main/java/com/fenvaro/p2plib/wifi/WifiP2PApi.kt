/*
 * A singleton that fronts Wi-Fi P2P peer discovery, QR-code pairing, server and client connection,
 * remote file browsing and file transfer. Each call is handed on to PeersRequest, PeersSever,
 * PeersScan, PeersClient, PeersConnect, PeersFileExplore or PeersSendDown. init must run first: it
 * stores the context and starts the PeersRequest that the discovery, observer and channel methods
 * read. Every connection path writes the remote address, local address and device name into
 * PeersConnect, and openFileExplorer and connectedAddress read those values back later. release
 * stops the server, search, scan and both transfer directions in one call.
 */
package com.fenvaro.p2plib.wifi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.wifi.p2p.WifiP2pManager
import callback.SimpleCallback
import device.RemoteDevice
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.AddressUtils
import java.io.File
import java.net.InetAddress
import java.util.Optional

object WifiP2PApi {
    const val isServerKey = "IS_SERVER"
    var className = javaClass.simpleName
    /**
     * Assigned only in init, so calling any method that reads it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var peersRequest: PeersRequest
    lateinit var applicationContext: Context
    private var searchStopped = false
    /**
     * Holds the coroutine started by searchByServer so stopSearching can cancel it; it stays null
     * until the first search.
     */
    private var searchJob: Job? = null
    /**
     * Filled by addOptionCall and emptied by removeOptionCall; both use safe calls, so they do
     * nothing if the list is set to null.
     */
    var optionCalls: MutableList<FileExploreCallback>? = ArrayList()

    fun init(context: Context) {
        applicationContext = context
        // Resolving the address runs on Dispatchers.Default, so init can return before
        // PeersConnect.localAddress is set, and peersRequest is started without waiting for it.
        CoroutineScope(Dispatchers.Default).launch {
            PeersConnect.localAddress = localAddress
        }
        peersRequest = PeersRequest()
        peersRequest.start(context)
    }

    /**
     * 更新本机IP地址
     */
    fun updateLocalAddress() {
        // Unlike init, this recomputes the address synchronously on the caller's thread.
        PeersConnect.localAddress = localAddress
    }

    /**
     * 开启Server服务并监听连接设备
     */
    fun startServer(context: Context, optionCall: FileExploreCallback) {
        // For each device reported by the server, records its address and name in PeersConnect and
        // reports onConnected(true) to mark this side as the server, without binding the file
        // explorer.
        PeersSever.createServer(object : SimpleCallback<RemoteDevice> {
            override fun onSuccess(data: RemoteDevice) {
                PeersConnect.remoteAddress = data.remoteAddress.address
                PeersConnect.localAddress = PeersConnect.localAddress
                PeersConnect.remoteDeviceName = data.deviceName
                optionCall.onConnected(true)
            }

            // Only the default handling runs; the error is not passed to optionCall.
            override fun onError(errorMsg: String) {
                super.onError(errorMsg)
            }

        })
    }

    /**
     * 开启Server服务并监听连接设备
     */
    fun startServerWithContext(context: Context, optionCall: FileExploreCallback) {
        PeersSever.createServer(object : SimpleCallback<RemoteDevice> {
            override fun onSuccess(data: RemoteDevice) {
                // Unlike startServer, this goes through connect, which also binds the file
                // explorer with isGroupOwner set to true.
                connect(
                    context,
                    PeersConnect.localAddress,
                    data.remoteAddress.address,
                    data.deviceName,
                    true,
                    optionCall
                )
            }

            override fun onError(errorMsg: String) {
                super.onError(errorMsg)
            }

        })
    }

    /**
     * 停止Server
     */
    fun stopServer() {
        PeersSever.cancel()
    }

    /**
     * 生成连通二维码，参数为Activity
     */
    @JvmStatic
    fun startScan(
        activity: Activity,
        localAddress: InetAddress,
        json: String,
        optionCall: FileExploreCallback
    ) {
        PeersScan.scanToConnect(activity, localAddress, json, optionCall)
    }

    /**
     * 创建二维码，通过回调返回Bitmap
     */
    fun scanWithBitmap(
        context: Context,
        createBitmap: (Bitmap?) -> Unit,
        simpleCallback: SimpleCallback<RemoteDevice>
    ) {
        PeersScan.createQRCode(context, createBitmap, simpleCallback)
    }

    /**
     * 停止二维码连接操作
     */
    fun stopScan() {
        PeersScan.stopServerInBackground()
    }

    /**
     * 在协程中搜索Server设备
     */
    fun searchByServer(find: (MutableList<RemoteDevice>?) -> Unit) {
        searchStopped = false
        searchJob =
            CoroutineScope(Dispatchers.Default).launch {
                // Matches are delivered through find from the background coroutine kept in
                // searchJob.
                PeersClient.searchPeers(find)
            }
    }

    /**
     * 取消搜索Server设备
     */
    fun stopSearching() {
        // Besides cancelling the coroutine, PeersClient is told to stop, which also covers
        // searches started through searchPeers, since those have no job.
        searchJob?.cancel()
        searchStopped = true
        PeersClient.stopSearch()
    }

    /**
     * 查找到Server设备，client连接的方法
     */
    fun connectClient(context: Context, remoteDevice: RemoteDevice, optionCall: FileExploreCallback) {
        PeersClient.connectDevice(remoteDevice, object : SimpleCallback<RemoteDevice> {
            override fun onSuccess(data: RemoteDevice) {
                PeersConnect.remoteAddress = data.remoteAddress.address
                PeersConnect.localAddress = PeersConnect.localAddress
                PeersConnect.remoteDeviceName = data.deviceName
                // False marks this side as the client, as opposed to the true reported by
                // startServer.
                optionCall.onConnected(false)
            }

            override fun onError(errorMsg: String) {
                super.onError(errorMsg)
                // Rethrowing turns a failed connection into an IllegalArgumentException on
                // whatever thread PeersClient calls back on; optionCall is never told.
                throw IllegalArgumentException(errorMsg)
            }

        })
    }

    /**
     * 查找到Server设备，client连接后绑定文件列表
     */
    fun connectClientWithContext(
        context: Context,
        remoteDevice: RemoteDevice,
        optionCall: FileExploreCallback
    ) {
        PeersClient.connectDevice(remoteDevice, object : SimpleCallback<RemoteDevice> {
            override fun onSuccess(data: RemoteDevice) {
                connect(
                    context,
                    PeersConnect.localAddress,
                    data.remoteAddress.address,
                    data.deviceName,
                    false,
                    optionCall
                )
            }

            override fun onError(errorMsg: String) {
                super.onError(errorMsg)
                throw IllegalArgumentException(errorMsg)
            }

        })
    }

    /**
     * 根据连接设备信息绑定文件列表
     */
    fun connect(
        context: Context, localAddress: InetAddress,
        remoteAddress: InetAddress, deviceName: String,
        isGroupOwner: Boolean,
        optionCall: FileExploreCallback? = null
    ) {
        // The values are stored in PeersConnect before binding, so openFileExplorer can later
        // rebind with the same remote and local addresses.
        PeersConnect.remoteAddress = remoteAddress
        PeersConnect.localAddress = localAddress
        PeersConnect.remoteDeviceName = deviceName
        PeersFileExplore.bindFileExplore(
            context,
            remoteAddress,
            isGroupOwner,
            localAddress,
            optionCall
        )
    }

    /**
     * Rebinds from the values last stored in PeersConnect, including its groupOwner flag, and
     * passes no FileExploreCallback.
     */
    fun openFileExplorer(context: Context) {
        with(PeersFileExplore) {
            with(PeersConnect) {
                bindFileExplore(
                    context,
                    remoteAddress,
                    groupOwner,
                    localAddress
                )
            }
        }
    }

    fun addOptionCall(optionCall: FileExploreCallback) {
        optionCalls?.add(optionCall)
    }

    fun removeOptionCall(optionCall: FileExploreCallback) {
        optionCalls?.remove(optionCall)
    }

    /**
     * 停止文件传输
     */
    fun stopFileTransfer() {
        PeersSendDown.cancelSend()
    }

    /**
     * 获取当前连接使用的本机地址
     */
    @JvmStatic
    fun connectedAddress(): InetAddress {
        return PeersConnect.localAddress
    }

    private val localAddress: InetAddress
        get() {
            // Takes the first entry from AddressUtils; if it lists two addresses, the first is
            // returned.
            val addresses = AddressUtils.localAddresses()
            if (addresses.isEmpty()) {
                // The Optional is always empty, so orElse always yields InetAddress.getLocalHost()
                // when no local address is found.
                val selectedAddress = Optional.empty<InetAddress>()
                return selectedAddress.orElse(InetAddress.getLocalHost())
            }
            return addresses[0]
        }

    /**
     * 发现附近设备流
     */
    fun getDiscoveryFlow(): Observable<PeersRequest.Discovery.Item> {
        return peersRequest.discoveryFlow
    }

    fun observePeers(observer: (MutableList<PeersRequest.Discovery.Peer>?) -> Unit) {
        return peersRequest.observePeers(observer)
    }

    fun connectToPeer(peers: PeersRequest.Discovery.Peer, result: (WifiActionResult) -> Unit) {
        return PeersConnect.connectPeers(peers, result)
    }

    fun observeResult(result: (WifiActionResult) -> Unit) {
        peersRequest.observeResult(result)
    }

    /**
     * Unlike searchByServer, this runs on the caller's thread and stores no job, so stopSearching
     * can end it only through PeersClient.stopSearch.
     */
    fun searchPeers(find: (MutableList<RemoteDevice>?) -> Unit) {
        PeersClient.searchPeers(find)
    }

    /**
     * 停止查询流
     */
    fun stopPeerDiscovery() {
        peersRequest.stopPeerDiscovery()
    }

    /**
     * 停止对等设备连接
     */
    fun disconnectPeers() {
        PeersConnect.closeConnectPeers()
    }

    fun disconnect() {
        PeersConnect.requestTransfer()
    }

    /**
     * 停止文件列表
     */
    fun stopFileExplore() {
        PeersFileExplore.restart()
    }

    /**
     * 发送文件给对等端设备
     */
    fun sendFileEntries(
        activity: Activity,
        isSend: Boolean,
        files: MutableList<PeersSendDown.AppInfo>
    ) {
        // Sends PeersSendDown.AppInfo entries through sendApk, while sendFiles below passes plain
        // File objects to sendFile.
        PeersSendDown.sendApk(activity, isSend, files)
    }

    /**
     * 发送文件给对等端设备
     */
    fun sendFiles(activity: Activity, isSend: Boolean, files: MutableList<File>) {
        PeersSendDown.sendFile(activity, isSend, files)
    }

    fun setTransferReceiveListener(transferReceiveListener: PeersSendDown.TransferReceiveListener) {
        PeersSendDown.setReceiveListener(transferReceiveListener)
    }

    fun setTransferSendListener(transferSendListener: PeersSendDown.TransferSendListener) {
        PeersSendDown.setSendListener(transferSendListener)
    }

    /**
     * Cancels the download side, whereas stopFileTransfer cancels the send side; release calls
     * both.
     */
    fun stopTransfer() {
        PeersSendDown.cancelDownload()
    }

    fun clearReceiveListener() {
        PeersSendDown.clearReceiveListener()
    }

    fun clearSendListener() {
        PeersSendDown.clearSendListener()
    }

    /**
     * Peer discovery and the peer connection are not stopped here, and the transfer listeners stay
     * set until the clear methods are called.
     */
    fun release() {
        stopServer()
        stopSearching()
        stopScan()
        stopFileTransfer()
        stopTransfer()
    }

    /**
     * 系统P2P相关方法
     */
    fun getChannel(): WifiP2pManager.Channel {
        // Both getters read peersRequest and so need init to have run.
        return peersRequest.channel
    }

    fun getWifiP2pManager(): WifiP2pManager {
        return peersRequest.wifiP2pManager
    }
}
