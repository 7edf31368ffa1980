/*
 * Runs the client side of a Wi-Fi Direct link: it finds nearby devices through DNS-SD service
 * discovery, keeps that list current, and connects to the one picked. create() installs the
 * framework callbacks and the DNS-SD listeners, then starts a polling coroutine that restarts
 * discovery and drops devices no longer seen as peers. TXT records fill the buddies map, service
 * responses add device addresses, and tryConnect reads both. A connect request waits in
 * pendingConnect until a reachable group-owner address or a newly formed group lets
 * connectToAddress open a socket through the lazily built ClientSocketHelper. Observers follow
 * results through deviceLive, connectSocket and the base class's LiveData.
 */
package com.quavitia.tools.file.share.core.scan.hepler

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import androidx.lifecycle.MutableLiveData
import com.fenvaro.wifip2plib.callback.DirectActionListener
import com.quavitia.tools.action.kt.log.logV
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.core.scan.WlanConstants
import com.quavitia.tools.file.share.core.scan.socket.ClientSocketHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.hasFineLocation
import com.quavitia.tools.file.share.helper.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The permission lint check is suppressed for the whole class, and none of the framework calls
 * below check permissions themselves; the two poll paths check fine location only before starting
 * discovery.
 */
@SuppressLint("MissingPermission")
class WifiP2PSend(ctx: Application, mP2pManager: WifiP2pManager) :
    AbstractWifiP2PHelper(ctx, mP2pManager) {

    var isStop: Boolean = false
    /**
     * The device the user last asked to connect to. tryConnect sets it, starting a socket
     * connection sets it back to null, and cancelConnect and release clear it.
     */
    private var pendingConnect: P2PInfo? = null
    var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    /**
     * Latest peer list from the framework callback; tryConnect only checks whether it is null or
     * empty.
     */
    private var peers: Collection<WifiP2pDevice>? = null
    /**
     * True while tryC has one delayed retry scheduled; cancelConnect resets it, so the scheduled
     * retry finds false and does nothing.
     */
    var isReTrying: Boolean = false
    /**
     * Only one poll job runs at a time: startPollRequestPeers launches a new one only when this is
     * null or no longer active.
     */
    private var pollJob: Job? = null //轮询扫描设备
    var retryCount: Int = 0
    /**
     * Lazy, so the socket helper is built on the first connect or cancel call, sharing scope4Init
     * and transferLiveData; its trailing lambda shows a toast saying the socket attempt failed.
     */
    private val clientSocketHelperLazy = lazy { ClientSocketHelper(scope4Init, transferLiveData) {
        ctx.showToast("try connect socket failed")
    } }
    private val clientSocketHelper: ClientSocketHelper
        get() = clientSocketHelperLazy.value
    /**
     * Group-owner addresses remembered for reuse. A concurrent map because framework callbacks
     * write it and tryConnect reads it from a coroutine.
     */
    private val groupOwnerAddresses = ConcurrentHashMap<String, InetAddress>()
    /**
     * Posted with the buddies map's values whenever entries are pruned or a service response
     * arrives for a known buddy without a matching pending connect.
     */
    var deviceLive: MutableLiveData<Collection<P2PInfo>> = MutableLiveData()
    /**
     * Posted with a device just before its socket connection is started, whether through a cached
     * address or a newly formed group.
     */
    var connectSocket: MutableLiveData<P2PInfo> = MutableLiveData()
    /**
     * Invoked only with true in this class, each time a group forms with this device as a client.
     */
    private var groupFormedListener: ((Boolean) -> Unit)? = null
    fun setGroupFormedListener(listener: (Boolean) -> Unit) {
        groupFormedListener = listener
    }

    /**
     * Devices found by DNS-SD, keyed by the full domain of their TXT record; entries are added by
     * onTxtRecordAvailable and removed by the poll prune.
     */
    private val buddies = HashMap<String, P2PInfo>()
    /**
     * Handed to the base class in create(); these callbacks feed connection, disconnection,
     * self-device and peer updates into this class's state.
     */
    private val directActionListener = object : DirectActionListener {

        override fun wifiP2pEnable(enable: Boolean) {
        }

        override fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo) {
            // Acts only when a group exists and the other side owns it; if this device is the
            // group owner, nothing happens here.
            if (wifiP2pInfo.groupFormed && !wifiP2pInfo.isGroupOwner) {
                retryCount = 0
                groupFormedListener?.invoke(true)
                // A waiting request means the group was formed for it, so the socket connection
                // starts at once and the request is consumed to stop a second start.
                if (pendingConnect != null) {
                    connectSocket.postValue(pendingConnect!!)
                    pendingConnect = null
                    connectToAddress(wifiP2pInfo.groupOwnerAddress)
                } else {
                    // With no request waiting, the owner's address is only cached, keyed by its
                    // host address string; a null address stores nothing.
                    wifiP2pInfo.groupOwnerAddress?.hostAddress?.let {
                        groupOwnerAddresses[it] = wifiP2pInfo.groupOwnerAddress
                    }
                }
            }
        }

        override fun onDisconnection(group: WifiP2pGroup?) {
            // A null group or owner posts nothing; otherwise observers of disConnectDevice get the
            // owner's MAC.
            group?.owner?.let { disConnectDevice.postValue(it.deviceAddress) }
        }

        override fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice) {
            val deviceMac = wifiP2pDevice.deviceAddress
            // 10及以上版本，获取不到mac地址
            if (deviceMac == null && deviceMac == WlanConstants.D_MAC) {
                if (buildQ()) {
                    val wifiManager =
                        ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
                }
            }
            // The shared p2PInfo is updated in place with this device's name and address, then
            // reposted so observers see the change.
            p2PInfo.deviceName = wifiP2pDevice.deviceName
            p2PInfo.deviceAddress = deviceMac
            mDeviceLiveData.postValue(p2PInfo)
        }

        override fun onPeersAvailable(wifiP2pDeviceList: Collection<WifiP2pDevice>) {
            // Only stored; the buddies list is pruned by the poll loop's own requestPeers call,
            // not here.
            peers = wifiP2pDeviceList
        }

        override fun onChannelDisconnected() {

        }
    }

    override fun create() {
        super.create()
        try {
            // Leaves any group this device is still in before the listener is installed. The try
            // lets DNS registration and polling still start if these calls throw.
            mP2pManager.removeGroup(mChannel, MyActionListener("WifiP2PSend removeGroup"))
            super.setDirectionListener(directActionListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // DNS-SD listeners go in first so TXT records and responses from the first discovery are
        // not lost, then the cached-group check and the poll loop follow.
        registerDiscoverDNSService()
        requestConnectInfoFor10()
        startPollRequestPeers()
    }

    private fun requestConnectInfoFor10() {
        // Runs only on Android 10 and above, and only when a channel exists.
        if (!buildQ()) return
        val channel = mChannel ?: return
        scope4Init.launch {
            mP2pManager.requestNetworkInfo(channel) {
                "buildQ requestNetworkInfo $it".logV()
                // If the device is already connected when created, it asks for connection info and
                // then group info, keeping the two replies together.
                if (it.isConnected) {
                    mP2pManager.requestConnectionInfo(channel) { info ->
                        mP2pManager.requestGroupInfo(channel) { group ->
                            if (info.groupFormed && !info.isGroupOwner) {
                                "buildQ create send ${group.owner.deviceAddress} ${info.groupOwnerAddress}".logV()
                                val address = group.owner.deviceAddress
                                // Here the owner address is keyed by the owner's MAC, which is the
                                // key tryConnect looks up, so a later connect to that owner can
                                // reuse the group.
                                groupOwnerAddresses[address] = info.groupOwnerAddress
                                val owner = group.owner
                                if (owner != null) {
                                    P2PInfo(
                                        owner.deviceAddress,
                                        owner.deviceName,
                                        owner.deviceName,
                                        "default"
                                    ).apply {
                                        device = owner
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun discoverPeers() {
        mP2pManager.stopPeerDiscovery(
            mChannel,
            object : MyActionListener("WifiP2PSend stopPollRequestPeers") {
                override fun onSuccess() {
                    super.onSuccess()
                    if (!ctx.hasFineLocation()) return
                    if (pollJob?.isActive == true) return
                    pollJob?.cancel()
                    pollJob = scope4Init.launch {
                        while (isActive) {
                            try {
                                mP2pManager.discoverPeers(
                                    mChannel,
                                    object : MyActionListener("WifiP2PSend discoverPeers on Poll") {
                                        override fun onSuccess() {
                                            super.onSuccess()
                                            mP2pManager.requestPeers(mChannel) { list ->
                                                peers = list.deviceList
                                                updatePeers(list.deviceList)
                                            }
                                        }
                                    }
                                )
                                mP2pManager.discoverServices(
                                    mChannel,
                                    MyActionListener("WifiP2PReceive DNS discoverServices on Poll")
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                if (e is CancellationException) throw e
                            }
                            delay(3000)
                        }
                    }
                }
            }
        )
    }

    private fun updatePeers(devices: Collection<WifiP2pDevice>) {
        val peerMacs = devices.mapNotNull { it.deviceAddress }.toHashSet()
        val buddiesTest = buddies.values.map { buddy -> buddy.deviceAddress }
        if (buddiesTest.isEmpty()) {
            deviceLive.postValue(buddies.values)
        }
        var isChange = false
        for (pMac in buddiesTest) {
            // 地址为空或已不在扫描结果中的设备需要移除
            if (pMac.isNotEmpty() && peerMacs.contains(pMac)) continue
            var key: String? = null
            for ((k, v) in buddies) {
                if (v.deviceAddress == pMac) key = k
            }
            if (key != null) {
                buddies.remove(key)
                isChange = true
            }
        }
        if (isChange) {
            deviceLive.postValue(buddies.values)
        }
    }

    /**
     * If a poll job is still active, the call changes nothing, so repeated scans do not stack
     * loops.
     */
    private fun startPollRequestPeers() {
        try {
            if (pollJob?.isActive != true) {
                pollJob?.cancel()
                pollJob = scope4Init.launch {
                    // The first cycle starts 8 s after launch (5 s plus 3 s). Each cycle then
                    // takes at least 6 s: discovery restarts at 8 s, peers are pruned at 11 s, and
                    // the next restart comes at 14 s.
                    delay(5000)
                    if (!isActive) return@launch
                    delay(3000)
                    while (isActive) {
                        // Discovery is stopped before being started again; only a successful stop,
                        // with fine location granted, starts peer and service discovery again.
                        mP2pManager.stopPeerDiscovery(
                            mChannel,
                            object : MyActionListener("WifiP2PSend stopPollRequestPeers") {
                                override fun onSuccess() {
                                    super.onSuccess()
                                    if (!ctx.hasFineLocation()) return
                                    mP2pManager.discoverPeers(
                                        mChannel,
                                        MyActionListener("WifiP2PSend discoverPeers on Poll")
                                    )
                                    mP2pManager.discoverServices(
                                        mChannel,
                                        MyActionListener("WifiP2PReceive DNS discoverServices on Poll")
                                    )
                                }
                            }
                        )
                        delay(3000)
                        if (!isActive) break
                        // The reply arrives asynchronously and may land after the job is
                        // cancelled; updatePeersFromList does not check for that.
                        mP2pManager.requestPeers(mChannel) {
                            updatePeersFromList(it)
                        }
                        if (!isActive) break
                        delay(3000)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updatePeersFromList(list: WifiP2pDeviceList?) {
        // A null list returns early, so a failed peer query never empties buddies.
        val peers = list?.deviceList ?: return
        val peerMacBuilder = peers.mapNotNull { it?.deviceAddress }.toHashSet()
        val buddiesTest = buddies.values.map { buddy -> buddy.deviceAddress }
        var isChange = false
        // Loops over a copy of the addresses, and each removal happens only after the inner scan,
        // so buddies is never changed while it is being iterated. For example, buddies holding aa
        // and bb with peers holding only aa removes bb's entry and posts once.
        for (pMac in buddiesTest) {
            if (!peerMacBuilder.contains(pMac)) {
                var key: String? = null
                for ((k, v) in buddies) {
                    if (v.deviceAddress == pMac) key = k
                }
                if (key != null) {
                    buddies.remove(key)
                    isChange = true
                }
            }
        }
        if (isChange) {
            deviceLive.postValue(buddies.values)
        }
    }

    private fun onServiceResponse(
        instanceName: String?,
        registrationType: String?,
        device: WifiP2pDevice
    ) {
        // A buddy is found only if an earlier TXT record was stored under exactly this
        // instance.type string; otherwise the response is ignored.
        val buddy = buddies["$instanceName.$registrationType"]
        if (buddy != null) {
            buddy.deviceAddress = device.deviceAddress
            buddy.device = device
            val pending = pendingConnect
            // A request waiting for this instance gets the real MAC from the response and is
            // retried, which is how a connect deferred by tryConnect's placeholder-address check
            // resumes.
            if (pending != null && pending.instanceName == instanceName) {
                pending.deviceAddress = device.deviceAddress
                tryConnect(pending)
            } else {
                deviceLive.postValue(buddies.values)
            }
        }
    }

    private fun onTxtRecordAvailable(
        fullDomain: String?,
        record: Map<String, String>,
        device: WifiP2pDevice
    ) {
        // Each TXT record replaces any earlier entry for the same domain; a null domain throws at
        // the !! below.
        val info = P2PInfo.mapToP2PInfo(record)
        info.device = device
        buddies[fullDomain!!] = info
    }

    fun startScan() {
        startPollRequestPeers()
    }

    /**
     * Leaves pollJob non-null but inactive; startPollRequestPeers checks isActive, so a later scan
     * still restarts it.
     */
    fun cancelScan() {
        pollJob?.cancel()
    }

    private fun tryC(config: WifiP2pConfig, info: P2PInfo, retry: Boolean) {
        mP2pManager.connect(this.mChannel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                "tryConnect ${info.deviceAddress} onSuccess".logV()
            }

            // The first failure schedules one retry 2 s later on Main through tryConnect with
            // retry false, which checks the cached address again; a second failure posts the
            // device MAC to disConnectDevice.
            override fun onFailure(errorCode: Int) {
                if (retry) {
                    isReTrying = true
                    scope4Init.launch(Dispatchers.Main) {
                        delay(2000)
                        if (isActive && isReTrying) {
                            isReTrying = false
                            tryConnect(info, false)
                        }
                    }
                } else {
                    //如果再次尝试还是失败，则断开连接。
                    disConnectDevice.postValue(info.deviceAddress)
                }
            }
        })
    }

    fun tryConnect(p2PInfo: P2PInfo, retry: Boolean = true) {
        val mac = p2PInfo.deviceAddress
        // An empty MAC returns before anything is recorded.
        if (mac.isEmpty()) return
        pendingConnect = p2PInfo
        // With the placeholder MAC and no known peers, the request is only stored;
        // onServiceResponse later supplies the real address and calls back in.
        if (mac == WlanConstants.D_MAC && peers.isNullOrEmpty()) return
        //获取该设备ip并尝试连接
        stopPollRequestPeers()
        scope4Init.launch {
            groupOwnerAddresses[mac]?.let { address ->
                @Suppress("BlockingMethodInNonBlockingContext")
                val reachable = withContext(Dispatchers.IO) {
                    // A cached owner address that answers within 500 ms skips the P2P connect and
                    // goes straight to the socket; an unreachable or missing address falls through
                    // to a new P2P connection.
                    if (address.isReachable(500)) {
                        pendingConnect = null
                        connectSocket.postValue(p2PInfo)
                        connectToAddress(address)
                        return@withContext true
                    } else {
                        return@withContext false
                    }
                }
                if (reachable) return@launch
            }
            val config = WifiP2pConfig()
            config.deviceAddress = mac
            // Push-button WPS setup for the connect request.
            config.wps.setup = WpsInfo.PBC
            mP2pManager.removeGroup(mChannel, MyActionListener("tryConnect removeGroup"))
            // removeGroup is fired without waiting for its result. The connect is issued from both
            // cancelConnect callbacks, so it runs whether or not a previous connect was pending.
            mP2pManager.cancelConnect(mChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    "cancelConnect onSuccess".logV()
                    tryC(config, p2PInfo, retry)
                }

                override fun onFailure(errorCode: Int) {
                    "cancelConnect onFailure".logV()
                    tryC(config, p2PInfo, retry)
                }
            })
        }
    }

    private fun connectToAddress(address: InetAddress) {
        clientSocketHelper.tryConnect(address)
    }

    /**
     * Setting the job to null as well as cancelling it lets startPollRequestPeers launch a new job
     * next time.
     */
    fun stopPollRequestPeers() {
        pollJob?.let {
            it.cancel()
            pollJob = null
        }
    }

    fun cancelConnect(info: P2PInfo?) {
        // The info argument is not used. Clearing pendingConnect and isReTrying stops both a later
        // group formation and a scheduled retry from starting a connection; polling then resumes.
        pendingConnect = null
        isReTrying = false
        if (mChannel != null) {
            mP2pManager.cancelConnect(mChannel, MyActionListener("tryConnect removeGroup"))
        }
        clientSocketHelper.cancelTry()
        startPollRequestPeers()
    }

    fun cancelAllConnect(listener: WifiP2pManager.ActionListener) {
        if (mChannel != null) {
            mP2pManager.cancelConnect(mChannel, listener)
        } else {
            // Without a channel there is nothing to cancel, so the caller's listener gets success
            // at once and can continue.
            listener.onSuccess()
        }
    }

    fun registerDiscoverDNSService() {
        val txtListener: WifiP2pManager.DnsSdTxtRecordListener =
            WifiP2pManager.DnsSdTxtRecordListener { fullDomain, record, device ->
                /* Callback includes:
                 * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
                 * record: TXT record dta as a map of key/value pairs.
                 * device: The device running the advertised service.
                 */
                onTxtRecordAvailable(fullDomain, record, device)
            }

        val servListener: WifiP2pManager.DnsSdServiceResponseListener =
            WifiP2pManager.DnsSdServiceResponseListener { instanceName, registrationType, resourceType ->
                onServiceResponse(instanceName, registrationType, resourceType)
            }

        // Listeners are set before the request is added, so replies to discoverServices reach
        // onServiceResponse and onTxtRecordAvailable.
        mP2pManager.setDnsSdResponseListeners(mChannel, servListener, txtListener)
        // A request with no type or instance filter, so responses for every advertised DNS-SD
        // service arrive and are filtered later by the buddies key.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance()
        serviceRequest?.let {
            mP2pManager.addServiceRequest(
                mChannel, serviceRequest,
                MyActionListener("WifiP2PReceive DNS addServiceRequest")
            )
            mP2pManager.discoverServices(
                mChannel,
                MyActionListener("WifiP2PReceive DNS discoverServices")
            )
        }
    }

    override fun release() {
        // After the base class releases, the group is left, the pending request dropped, and
        // connect, discovery and service requests are cleared on the framework with no result
        // listeners.
        super.release()
        try {
            mP2pManager.removeGroup(mChannel, MyActionListener("WifiP2PReceive removeGroup"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pendingConnect = null
        mP2pManager.cancelConnect(mChannel, null)
        mP2pManager.stopPeerDiscovery(mChannel, null)
        mP2pManager.clearServiceRequests(mChannel, null)
    }

    override fun releaseDiscover() {
        super.releaseDiscover()
    }

}
