/*
 * Runs a Bluetooth RFCOMM listener on the IO dispatcher inside the view model scope, renaming the
 * local adapter while it listens. openListen keeps the IpInfo, tears down any earlier listener
 * through stopListen, saves the adapter's current name and sets a share name. It then loops,
 * accepting sockets and handing each connection to sendServerInfo and receiveCmd. stopListen
 * restores the saved name, closes the server socket so a blocked accept ends, cancels the job and
 * calls releaseSocket. onCleared calls stopListen, so the name is also restored when the view
 * model goes away.
 */
package com.quavitia.tools.file.share.core.cmd

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope

import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.util.log.logV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BtServerCommand(ctx: Application) : BtInterface(ctx) {

    val startConnect: MediatorLiveData<Byte> = clientStartConnectLiveData

    private var listenJob: Job? = null

    private var serverSocket: BluetoothServerSocket? = null

    private var localIpInfo: IpInfo? = null

    private var savedAdapterName: String? = null

    override fun onCleared() {
        super.onCleared()
        stopListen()
    }

    fun openListen(ipInfo: IpInfo) {
        localIpInfo = ipInfo
        // This must run before the name is read below: stopListen puts back any previously saved
        // name, so the name saved next is the original one and not the share name from an earlier
        // call.
        stopListen()
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        savedAdapterName = bluetoothAdapter.name
        bluetoothAdapter.setName("Share#_" + HeadIconH.getName(getApp()))
        listenJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                serverSocket =
                    bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(bluetoothAdapter.name, msgUUID);
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }
            logV("BtServer openListen start ${bluetoothAdapter.name}")
            // Any exception from accept or from handling a connection is only logged, so the loop
            // keeps accepting until the job is cancelled.
            while (isActive) {
                try {
                    val acceptSocket = serverSocket?.accept() ?: continue
                    if (acceptSocket.isConnected) {
                        logV("BtServer openListen accept, address = ${acceptSocket.remoteDevice.address}, connected = ${acceptSocket.isConnected}")
                        sendServerInfo(acceptSocket, ipInfo)
                        // The next accept is issued only after receiveCmd returns, so connections
                        // are served one after another in this coroutine.
                        receiveCmd(acceptSocket.remoteDevice.address, acceptSocket)
                    } else {
                        // A socket that is returned but not connected is dropped, and the loop
                        // waits 64 ms before accepting again.
                        delay(64)
                    }
                } catch (e: Exception) {
                    logV("no msg connect time out, ${e.message}")
                }
            }
        }
    }

    fun stopListen() {
        // The name is restored only if openListen saved one. Clearing it makes repeated calls
        // leave the name alone.
        savedAdapterName?.apply {
            BluetoothAdapter.getDefaultAdapter()?.setName(this)
            savedAdapterName = null
        }
        serverSocket?.close()
        serverSocket = null
        listenJob?.apply {
            cancel()
        }
        listenJob = null
        releaseSocket()
    }

}
