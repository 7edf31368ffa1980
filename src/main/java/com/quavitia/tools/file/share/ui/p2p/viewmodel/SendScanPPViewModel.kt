/*
 * Wraps WifiP2PApi for a sending screen: it searches for peers, connects to a chosen RemoteDevice,
 * and attaches or detaches FileExploreCallback listeners. Its only state is the last peer list
 * reported by searchSever, which is used to filter out repeated results.
 */
package com.quavitia.tools.file.share.ui.p2p.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.fenvaro.p2plib.wifi.FileExploreCallback
import com.fenvaro.p2plib.wifi.WifiP2PApi
import device.RemoteDevice

class SendScanPPViewModel: ViewModel() {
    var tag = SendScanPPViewModel::class.java.simpleName

    /**
     * The list starts empty, so a first search result that is also empty is not passed to find.
     */
    private var devices: List<RemoteDevice> = ArrayList()

    fun stopAll() {
        WifiP2PApi.disconnectPeers()
        WifiP2PApi.stopFileExplore()
        WifiP2PApi.stopServer()
        WifiP2PApi.stopScan()
    }

    fun removeListener(optionCall: FileExploreCallback) {
        WifiP2PApi.removeOptionCall(optionCall)
    }

    fun stopSearch() {
        WifiP2PApi.stopScan()
    }

    fun connectDevice(
        context: Context,
        remoteDevice: RemoteDevice,
        optionCall: FileExploreCallback,
    ) {
        WifiP2PApi.connectClient(context, remoteDevice, optionCall)

    }

    fun addListener(optionCall: FileExploreCallback) {
        WifiP2PApi.addOptionCall(optionCall)
    }

    fun searchSever(
        find: (List<RemoteDevice>) -> Unit
    ) {
        WifiP2PApi.searchPeers {
            // only report when the peer list actually changed
            if (it != devices) {
                // A copy is stored so that later results are compared against the list as it was
                // when it was reported.
                devices = it.toList()
                find(devices)
            }
        }
    }

}
