/*
 * Runs the receive flow in a fixed order. create() installs the listener and starts the socket
 * servers, then removes any old group. createGroup() then advertises the service and begins
 * polling discovery. onSelfDeviceAvailable fills p2PInfo and advertises again whenever the device
 * name or address arrives after the first advertisement. socketIsCreated() stops advertising,
 * polling and the listening helper but keeps the group and the avatar server. release() stops
 * everything, then clears local services and removes the group.
 */
package com.quavitia.tools.file.share.core.scan.hepler

import android.annotation.SuppressLint
import android.app.Application
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import com.fenvaro.wifip2plib.callback.DirectActionListener
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.core.scan.socket.ServerSocketHelper
import com.quavitia.tools.file.share.core.scan.socket.UserIconServer
import com.quavitia.tools.file.share.util.log.logV
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Receive side of Wi-Fi Direct, the mirror of WifiP2PSend: this phone becomes the group owner,
 * advertises a DNS-SD service whose TXT record is p2PInfo.toHashMap(), waits for the socket pair on
 * WlanConstants.MSG_PORT / FILE_PORT and serves the user's avatar on USER_PORT. The pair is posted
 * to transferLiveData.
 */
@SuppressLint("MissingPermission")
class WifiP2PReceive(ctx: Application, mP2pManager: WifiP2pManager) :
    AbstractWifiP2PHelper(ctx, mP2pManager) {

    /**
     * Null until the first advertisement and again after socketIsCreated or release; a non-null
     * value marks advertising as on and is the exact object removeLocalService needs.
     */
    private var serviceInfo: WifiP2pDnsSdServiceInfo? = null
    private var serverSocketHelper: ServerSocketHelper? = null
    private var userIconServer: UserIconServer? = null
    /**
     * Null or finished means polling is off; startPollDiscover checks it so that a second call
     * cannot start a second loop.
     */
    private var pollJob: Job? = null

    init {
        // Every receiver advertises under its own instance name, so senders can tell receivers
        // apart and match a scanned QR code to its DNS-SD response.
        p2PInfo.instanceName = WlanConstants.INSTANCE_NAME + "_" + UUID.randomUUID().toString().take(8)
    }

    private val directActionListener = object : DirectActionListener {
        override fun wifiP2pEnable(enabled: Boolean) {
        }

        override fun onPeersAvailable(devices: Collection<WifiP2pDevice>) {
        }

        override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
            logV("WifiP2PReceive onConnectionInfoAvailable $info")
        }

        override fun onDisconnection(group: WifiP2pGroup?) {
            // Each client address of the group that went down is posted once; a null group or
            // client list posts nothing.
            group?.clientList?.forEach { disConnectDevice.postValue(it.deviceAddress) }
        }

        // Before the first advertisement serviceInfo is null, so the values are only stored here,
        // and createGroup's call to addLocalService picks them up.
        override fun onSelfDeviceAvailable(device: WifiP2pDevice) {
            p2PInfo.deviceName = device.deviceName
            p2PInfo.deviceAddress = device.deviceAddress
            mDeviceLiveData.postValue(p2PInfo)
            // The TXT record carries the name and address, so it is advertised again.
            if (serviceInfo != null) addLocalService()
        }

        override fun onChannelDisconnected() {
        }
    }

    /**
     * The servers start listening before the group exists, so a sender that connects as soon as it
     * sees the advertisement finds the ports open.
     */
    override fun create() {
        super.create()
        setDirectionListener(directActionListener)
        startServer()
        // A leftover group is removed first; the new group is created whether or not there was one.
        mP2pManager.removeGroup(mChannel, object : MyActionListener("WifiP2PReceive removeGroup") {
            override fun onSuccess() {
                super.onSuccess()
                createGroup()
            }

            override fun onFailure(reason: Int) {
                super.onFailure(reason)
                createGroup()
            }
        })
    }

    /**
     * Success leads straight to advertising and polling; on failure neither starts, and the reason
     * code is posted as text, for example reason 2 gives "createGroup 2".
     */
    private fun createGroup() {
        mP2pManager.createGroup(mChannel, object : MyActionListener("WifiP2PReceive createGroup") {
            override fun onSuccess() {
                super.onSuccess()
                addLocalService()
                startPollDiscover()
            }

            override fun onFailure(reason: Int) {
                super.onFailure(reason)
                errorCreate.postValue("createGroup $reason")
            }
        })
    }

    /**
     * Each server is built only when absent, so a repeated create keeps the ones already running.
     * A UserIconServer failure is printed and leaves userIconServer null, so the transfer sockets
     * still come up without the avatar, and a later call retries it.
     */
    private fun startServer() {
        if (serverSocketHelper == null) {
            serverSocketHelper = ServerSocketHelper(scope4Init, transferLiveData).apply {
                initServer { logV("WifiP2PReceive server error $it") }
            }
        }
        if (userIconServer == null) {
            try {
                userIconServer = UserIconServer(ctx, scope4Init).apply { startServer() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces the advertised service with one built from the current p2PInfo.
     */
    private fun addLocalService() {
        // The old service is removed with the same object that was added; without this, each new
        // advertisement would leave the earlier TXT record registered alongside it.
        serviceInfo?.let {
            mP2pManager.removeLocalService(mChannel, it, MyActionListener("WifiP2PReceive removeLocalService"))
        }
        // The TXT map is read from p2PInfo at this moment, so later changes need another call, as
        // onSelfDeviceAvailable makes.
        val info = WifiP2pDnsSdServiceInfo.newInstance(
            p2PInfo.instanceName, WlanConstants.SERVICE_TYPE, p2PInfo.toHashMap()
        )
        serviceInfo = info
        mP2pManager.addLocalService(mChannel, info, MyActionListener("WifiP2PReceive addLocalService"))
    }

    /**
     * Keeps this device discoverable: peer discovery is restarted about every 6 s until a
     * sender has connected.
     */
    private fun startPollDiscover() {
        // A call while the loop runs returns here, so at most one loop exists.
        if (pollJob?.isActive == true) return
        pollJob = scope4Init.launch {
            while (isActive) {
                // The result of each round is not awaited or checked; the loop goes on whatever it
                // is.
                mP2pManager.discoverPeers(mChannel, MyActionListener("WifiP2PReceive discoverPeers on Poll"))
                // Cancellation ends the loop during this 6000 ms pause, because delay throws
                // CancellationException and the coroutine stops.
                delay(6000)
            }
        }
    }

    /**
     * The socket pair is in use: advertising and listening stop, the accepted sockets stay open.
     */
    fun socketIsCreated() {
        // Unlike release, the group and userIconServer stay up here, so the connection holds and
        // the avatar can still be fetched.
        pollJob?.cancel()
        pollJob = null
        serviceInfo?.let {
            mP2pManager.removeLocalService(mChannel, it, MyActionListener("WifiP2PReceive removeLocalService"))
        }
        serviceInfo = null
        serverSocketHelper?.release()
        serverSocketHelper = null
    }

    override fun release() {
        pollJob?.cancel()
        pollJob = null
        serverSocketHelper?.release()
        serverSocketHelper = null
        userIconServer?.stopServer()
        userIconServer = null
        // serviceInfo is only cleared because clearLocalServices below removes every local service
        // on this channel at once.
        serviceInfo = null
        // An exception from either manager call is caught, so super.release() still runs.
        try {
            mP2pManager.clearLocalServices(mChannel, MyActionListener("WifiP2PReceive clearLocalServices"))
            mP2pManager.removeGroup(mChannel, MyActionListener("WifiP2PReceive removeGroup"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs last, after the manager calls above that still use mChannel.
        super.release()
    }
}
