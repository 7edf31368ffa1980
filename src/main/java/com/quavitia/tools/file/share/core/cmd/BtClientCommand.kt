/*
 * Finds Bluetooth devices whose names start with MARK and keeps trying insecure RFCOMM connections
 * to them on msgUUID. search() starts two IO coroutines: one keeps discovery running, and the
 * readUserInfo loop walks the found devices. That loop connects each device for which isConnectCan
 * is false and passes every connected socket to receiveCmd. The volatile connecting flag holds
 * discovery off during a connect pass, and per-device failure counts lengthen the wait between
 * passes. stopSearch or release cancels both coroutines, and onCleared also unregisters the
 * receiver.
 */
package com.quavitia.tools.file.share.core.cmd

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope

import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.util.log.logV

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class BtClientCommand(ctx: Application) : BtInterface(ctx) {

    private var searchJob: Job? = null
    private var userInfoJob: Job? = null
    /**
     * Keyed by MAC address; written from the found-device callback while the IO loop iterates it.
     */
    private val scanDevices: ConcurrentHashMap<String, BluetoothDevice> = ConcurrentHashMap()

    /**
     * True for the length of a connect pass, so the search loop does not start discovery
     * meanwhile.
     */
    @Volatile
    private var connecting = false

    @Volatile
    private var searching = false
    /**
     * Counts failed connects per MAC and is only touched inside the readUserInfo coroutine.
     */
    private val errorCounts = mutableMapOf<String, Int>()
    private var btReceiver: BtReceiver? = null
    /**
     * Same object as the inherited serverInfoLiveData, handed out by getServerInfo.
     */
    private val serverInfoLiveData2: MediatorLiveData<Pair<BtInfo, IpInfo>> = serverInfoLiveData

    init {
        if (btReceiver == null) {
            btReceiver = BtReceiver(getApp(this), object : BtFoundListener<BluetoothDevice> {
                override fun foundDev(dev: BluetoothDevice) {
                    // Only named devices whose name starts with MARK, ignoring case, are kept, and
                    // a repeat sighting replaces the earlier entry.
                    if (dev.name != null && dev.address != null && dev.name.startsWith(
                            MARK, true
                        )
                    ) {
                        logV("BtClientCommand foundDev ${dev.name}, ${dev.address}")
                        scanDevices[dev.address] = dev
                    }
                }

                override fun onComplete() {}
            })
        }
    }

    private fun readUserInfo() {
        userInfoJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                logV("BtClientCommand readUserInfo cycle start.")
                if (scanDevices.isEmpty()) {
                    logV("BtClientCommand readUserInfo scanDevice.isEmpty()")
                    delay(800)
                    continue
                }
                // Nothing to do when isConnectCan is true for every scanned device.
                if (scanDevices.keys.count { isConnectCan(it) } == scanDevices.keys.size) {
                    logV("BtClientCommand readUserInfo,scanDevice all isConnectCan")
                    delay(300)
                    continue
                }
                // Every known device has failed too often
                if (scanDevices.keys.count {
                        (errorCounts[it] ?: 0) > 12
                    } == scanDevices.keys.size) {
                    logV("BtClientCommand readUserInfo,error > 3")
                    delay(300L)
                    continue
                }
                // Discovery is cancelled before connecting; a missing adapter or a false result
                // skips this pass.
                if (BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery() != true) {
                    logV("BtClientCommand readUserInfo,error cancelDiscovery")
                    delay(300)
                    continue
                }
                connecting = true
                for (entry in scanDevices.entries) {
                    if (isConnectCan(entry.key)) {
                        continue
                    }
                    val useTime = System.currentTimeMillis()
                    val socket =
                        entry.value.createInsecureRfcommSocketToServiceRecord(msgUUID)
                    if (socket != null) {
                        logV("BtClientCommand start connect ${socket.remoteDevice?.name}\t${socket.remoteDevice?.address}")
                        try {
                            // connect() blocks until it succeeds or throws; a failure is only
                            // logged, and the socket state is checked below.
                            socket.connect()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            logV("${e.message} (BtClientCommand.kt:153) ${socket.remoteDevice?.name}\t${socket.remoteDevice?.address}")
                        }
                    }
                    logV("readUserInfo after connect, use time = ${System.currentTimeMillis() - useTime},name = ${socket.remoteDevice?.name},isConnected = ${socket.isConnected} ,address ${socket.remoteDevice?.address}")
                    if (socket.isConnected) {
                        logV("receiveCmd ${entry.value.address}")
                        receiveCmd(entry.value.address, socket)
                    } else {
                        // A device at 12 failures goes to 13 here, and from then on it counts
                        // toward the all-failed check above.
                        errorCounts[entry.key] = (errorCounts[entry.key] ?: 0).inc()
                        runCatching { socket.close() }
                    }
                }
                connecting = false
                logV("BtClientCommand readUserInfo,error wait time ${errorCounts.values.size * 300L}")
                // The back-off grows with the number of devices that have ever failed, so three
                // such devices give 3 × 800 = 2400 ms.
                delay(errorCounts.values.size * 800L)
            }
        }
    }

    fun getServerInfo() = serverInfoLiveData2

    override fun onCleared() {
        super.onCleared()
        // Unregistered once and then cleared, so a second call skips it before release() stops the
        // jobs.
        if (btReceiver != null) {
            getApp(this).unregisterReceiver(btReceiver)
            btReceiver = null
        }
        release()
    }

    fun release() {
        stopSearch()
        releaseSocket()
    }

    fun search() {
        logV("search isScan = $searching")
        release()
        // Set after release(), because stopSearch inside release clears it.
        searching = true
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Polled every 300 ms, so discovery restarts after it ends unless a connect pass
                // is running.
                if (searching && !BluetoothAdapter.getDefaultAdapter().isDiscovering && !connecting) {
                    logV("BtClientCommand search startDiscovery is ${BluetoothAdapter.getDefaultAdapter().startDiscovery()}")
                }
                delay(300)
            }
        }
        readUserInfo()
    }

    fun sendStartConnect(info: BtInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            // The write runs inside lock keyed by the peer's MAC; write errors are printed and
            // dropped.
            lock(info.mac) {
                try {
                    info.socket.outputStream?.write(7.toByteArray())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun stopSearch() {
        searching = false
        searchJob?.cancel()
        searchJob = null
        userInfoJob?.cancel()
        userInfoJob = null
        // Discovery is cancelled only if it is running, and a missing adapter is ignored.
        BluetoothAdapter.getDefaultAdapter()?.let {
            if (it.isDiscovering) it.cancelDiscovery()
        }
    }
}
