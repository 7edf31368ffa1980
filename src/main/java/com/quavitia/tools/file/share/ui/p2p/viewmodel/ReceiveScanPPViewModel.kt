/*
 * Wraps the static WifiP2PApi calls that a receiving screen needs in a ViewModel that keeps no
 * state of its own. getQrBitmap shows a generated bitmap in the given ImageView. Once a peer is
 * found, it records that peer in PeersConnect and hands a QRCodeShare to the caller's
 * FileExploreCallback. The other methods start or stop the server and the scan, or attach and
 * detach listeners, and releaseWifiP2p disconnects peers and stops file explore, the server and
 * the scan in one call.
 */
package com.quavitia.tools.file.share.ui.p2p.viewmodel

import android.content.Context
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import com.fenvaro.p2plib.wifi.FileExploreCallback
import com.fenvaro.p2plib.wifi.PeersConnect
import com.fenvaro.p2plib.wifi.WifiP2PApi
import com.almero.tfiletransporter.transferproto.qrscanconn.model.QRCodeShare
import netutil.ipToInt
import callback.ResultCallback
import device.RemoteDevice

class ReceiveScanPPViewModel: ViewModel() {
    var tag = ReceiveScanPPViewModel::class.java.simpleName

    fun releaseWifiP2p() {
        WifiP2PApi.disconnectPeers()
        WifiP2PApi.stopFileExplore()
        WifiP2PApi.stopServer()
        WifiP2PApi.stopScan()
    }

    fun getQrBitmap(context: Context, imageView: ImageView, optionCall: FileExploreCallback) {
        WifiP2PApi.scanWithBitmap(context,
            build = { bitmap ->
                imageView.setImageBitmap(bitmap)
            },
            find = object : ResultCallback<RemoteDevice> {
                override fun onSuccess(data: RemoteDevice) {
                    // The found peer's address and name are stored in PeersConnect before the
                    // callback fires, so code that reacts to onQrCodeReady can already read them.
                    PeersConnect.setRemoteAddress(data.remoteAddress.address)
                    PeersConnect.setRemoteDeviceName(data.deviceName)
                    val qrCodeShare = QRCodeShare(
                        0,
                        data.deviceName,
                        data.remoteAddress.address.ipToInt()
                    )
                    optionCall.onQrCodeReady(qrCodeShare, true)
                }

                override fun onError(errorMsg: String) {
                    super.onError(errorMsg)
                    optionCall.onQrCodeError(true, errorMsg)
                }
            })
    }

    fun startDiscovery(context: Context, optionCall: FileExploreCallback) {
        WifiP2PApi.startServer(context, optionCall)
    }

    fun stopDiscovery() {
        WifiP2PApi.stopServer()
    }

    fun stopServer() {
        WifiP2PApi.stopScan()
    }

    fun addListener(optionCall: FileExploreCallback) {
        WifiP2PApi.addOptionCall(optionCall)
    }

    fun removeListener(optionCall: FileExploreCallback) {
        WifiP2PApi.removeOptionCall(optionCall)
    }
}
