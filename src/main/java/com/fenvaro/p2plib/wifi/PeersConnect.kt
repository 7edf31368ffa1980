/*
 * Sets up a Wi-Fi P2P link to a chosen peer and then runs a handshake over it, sharing state
 * through WifiP2PApi.peersRequest. connectPeers asks the platform to connect. handShakeJob watches
 * the wifiConnection value, and on each change it closes any earlier handshake connection and, if
 * a link is present, builds a new P2pConnection and stores the handshake result. requestTransfer
 * and closeConnectPeers act on whatever handshake is stored at that moment. handShakeJob must be
 * subscribed before a connection appears, or that value is never handled.
 */
package com.fenvaro.p2plib.wifi

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.util.Log
import com.fenvaro.p2plib.core.RxBridge
import com.fenvaro.p2plib.core.RxBridgeImpl
import com.fenvaro.p2plib.utils.P2pUtils
import com.almero.tfiletransporter.transferproto.p2pconn.P2pConnection
import com.almero.tfiletransporter.transferproto.p2pconn.a
import com.almero.tfiletransporter.transferproto.p2pconn.a_2
import com.almero.tfiletransporter.transferproto.p2pconn.b
import com.almero.tfiletransporter.transferproto.p2pconn.b_2
import com.almero.tfiletransporter.transferproto.p2pconn.c
import com.almero.tfiletransporter.transferproto.p2pconn.d
import com.almero.tfiletransporter.transferproto.p2pconn.e
import com.almero.tfiletransporter.transferproto.p2pconn.f
import java.net.InetAddress
import java.util.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import logging.P2pLogger

object PeersConnect : RxBridge by RxBridgeImpl() {

    val TAG = WifiP2PApi.TAG

    /**
     * These lateinit fields are set only after a successful handshake (in updateState or the b
     * callback), so reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var localAddress: InetAddress

    lateinit var remoteAddress: InetAddress

    lateinit var remoteDeviceName: String

    /**
     * Only the b callback registered in handShakeJob assigns this, so it stays false until that
     * callback runs.
     */
    var groupOwner = false

    /**
     * Lets only one connectPeers run proceed at a time; a call made while it is held returns
     * without invoking its result callback.
     */
    private val connectMutex = Mutex()

    fun closeConnectPeers() {
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching means an error while closing the handshake connection does not stop
            // closeCurrentWifiConnection from running afterwards.
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    WifiP2PApi.getBindSate().firstOrError().await().handshake.orElse(null)?.connection?.b()
                }
            }
            closeCurrentWifiConnection()
        }
    }

    /**
     * Clearing wifiConnection first makes handShakeJob's observer close its handshake connection;
     * then any pending connect is cancelled and the group removed.
     */
    suspend fun closeCurrentWifiConnection() {
        WifiP2PApi.peersRequest.updateState { oldState ->
            oldState.copy(wifiConnection = Optional.empty())
        }.await()
        WifiP2PApi.wifiP2pManager.cancelConnectSuspend(WifiP2PApi.channel)
        WifiP2PApi.wifiP2pManager.removeGroupSuspend(WifiP2PApi.channel)
    }

    fun connectPeers(peers: PeersRequest.PeerDevice, result: (WifiActionResult) -> Unit) {
        subscribeSingle(rxSingle(Dispatchers.IO) {
            if (connectMutex.isLocked) {
                return@rxSingle
            }
            connectMutex.lock()
            try {
                // If a Wi-Fi connection is already recorded, this returns early and result is
                // never called.
                val connection = WifiP2PApi.getBindSate().map { it.wifiConnection }.firstOrError().await()
                if (connection.isPresent) {
                    connectMutex.unlock()
                    return@rxSingle
                }
                val config = WifiP2pConfig().apply {
                    deviceAddress = peers.deviceAddress
                }
                val connect = WifiP2PApi.wifiP2pManager.connectSuspend(WifiP2PApi.channel, config)
                // Any outcome other than Success goes straight to the caller's callback, and the
                // mutex is released before returning.
                if (connect != WifiActionResult.Success) {
                    //连接失败
                    result(connect)
                    connectMutex.unlock()
                    return@rxSingle
                }
                //连接成功
                WifiP2PApi.wifiP2pManager.requestConnectionInfoSuspend(WifiP2PApi.channel)

                // Waits three seconds before WifiP2PApi.disconnect() and only then reports Success
                // to the caller.
                delay(3000)
                WifiP2PApi.disconnect()

                result(
                    connect
                )
                connectMutex.unlock()
            } catch (e: Throwable) {
                connectMutex.unlock()
                throw e
            }
        })
    }

    fun handShakeJob(context: Context) {
        subscribeObservable(WifiP2PApi.getBindSate().map { it.wifiConnection }.W1().B6 { wifiConnection ->
            rxSingle(Dispatchers.IO) {
                // Each new wifiConnection value first tears down the earlier handshake connection;
                // b() is wrapped in runCatching so a failure there still lets u() run.
                val connection = WifiP2PApi.getBindSate().firstOrError().await().handshake
                if (connection.isPresent) {
                    connection.get().apply {
                        runCatching { this.connection.b() }
                        this.connection.u()
                    }
                    WifiP2PApi.peersRequest.updateState {
                        it.copy(handshake = Optional.empty())
                    }.await()
                }
                // An empty value means the link is gone, so only the teardown above happens.
                if (!wifiConnection.isPresent) {
                    return@rxSingle
                }
                val (weOwner, address) = wifiConnection.get()
                val p2pConnection = P2pConnection(P2pUtils.deviceName(), P2pLogger)
                // As group owner, a single a(address) attempt is made. withTimeout caps it at 5000
                // ms, and runCatching turns a timeout into a failed Result.
                val connectionResult = if (weOwner) {
                    kotlin.runCatching {
                        withTimeout(5000) {
                            p2pConnection.a(address)
                        }
                    }
                } else {
                    var result: Result<Unit>
                    var tries = 3
                    // Makes up to three attempts, each after a 100 ms delay. For example, if it
                    // fails, fails, then succeeds, tries goes 2, 1, 0 and the loop stops on the
                    // success. If all three fail, tries reaches 0 and the failure is logged.
                    do {
                        delay(100)
                        tries -= 1
                        result = kotlin.runCatching {
                            p2pConnection.c(address)
                        }
                    } while (result.isFailure && tries > 0)

                    if (result.isFailure) {
                        P2pLogger.log(TAG, "Connect $address fail: ${result.exceptionOrNull()?.message}")
                    }
                    result
                }
                // On failure the connection gets u(), and the handshake state stays empty because
                // it was cleared above.
                if (connectionResult.isFailure) {
                    p2pConnection.u()
                    return@rxSingle
                }
                // f() gets 1000 ms; a failure or timeout yields null.
                val handshake = kotlin.runCatching {
                    withTimeout(1000) {
                        p2pConnection.f()
                    }
                }.getOrNull()
                if (handshake == null) {
                    p2pConnection.u()
                    WifiP2PApi.peersRequest.updateState {
                        it.copy(handshake = Optional.empty())
                    }.await()
                } else {
                    // The address fields are assigned inside the updateState lambda, together with
                    // the new Handshake entry.
                    WifiP2PApi.peersRequest.updateState { oldState ->
                        localAddress = handshake.a.address
                        remoteAddress = handshake.b.address
                        remoteDeviceName = handshake.c
                        oldState.copy(
                            handshake = Optional.of(PeersRequest.Handshake(
                                connection = p2pConnection,
                                weAddress = handshake.a.address,
                                remoteAddress = handshake.b.address,
                                remoteDeviceName = handshake.c
                            ))
                        )
                    }.await()
                    // The registered listener's b callback records both addresses, the group-owner
                    // flag and the device name, then opens the file explorer with the captured
                    // context.
                    p2pConnection.c(object : a_2 {
                        override fun a(state: b_2) {
                            // State changes need no handling here.
                        }

                        override fun b(handshake: b_2.b_3, isGroupOwner: Boolean) {
                            localAddress = handshake.a.address
                            remoteAddress = handshake.b.address
                            remoteDeviceName = handshake.c
                            groupOwner = isGroupOwner
                            WifiP2PApi.openFileExplorer(context)
                        }
                    })
                    p2pConnection.e()
                    // Once e() returns, the handshake is cleared again, so a later requestTransfer
                    // finds no connection until the next handshake.
                    WifiP2PApi.peersRequest.updateState {
                        it.copy(handshake = Optional.empty())
                    }.await()
                }
            }
        })
    }

    /**
     * Reads the current handshake snapshot and calls d() on its connection; success or failure is
     * only logged, never returned to the caller.
     */
    fun requestTransfer() {
        subscribeSingle(rxSingle(Dispatchers.IO) {
            val connection = WifiP2PApi.getBindSate().firstOrError().await().handshake.orElse(null)?.connection
            if (connection == null) {
                Log.i(TAG, "Request transfer file fail: handshake is null.")
            } else {
                val result = kotlin.runCatching {
                    connection.d()
                }
                if (result.isFailure) {
                    Log.i(TAG, "Request transfer file fail: ${result.exceptionOrNull()?.message}")
                } else {
                    Log.i(TAG, "Request transfer file success.")
                }
            }
        })
    }
}
