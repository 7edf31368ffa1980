/*
 * Lets two devices pair by QR code. One side binds a server on PeersConnect.localAddress, puts its
 * device name and encoded address into a QRCodeShare, turns its JSON into a 320x320 QR bitmap, and
 * passes each RemoteDevice request to the stored SimpleCallback. The other side parses the scanned
 * JSON back into a QRCodeShare, connects a client to the decoded address and sends its own device
 * name. createQRCode must run before notifySuccess or notifyError, because both use the lateinit
 * callback it stores.
 */
package com.fenvaro.p2plib.wifi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import callback.SimpleCallback
import com.fenvaro.p2plib.utils.DeviceUtils
import com.fenvaro.p2plib.utils.fromJson
import com.fenvaro.p2plib.utils.toJson
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.almero.rxutils.i
import com.almero.tfiletransporter.transferproto.qrscanconn.QRCodeScanServer
import com.almero.tfiletransporter.transferproto.qrscanconn.QRCodeScanState
import com.almero.tfiletransporter.transferproto.qrscanconn.b_2
import com.almero.tfiletransporter.transferproto.qrscanconn.d_2
import com.almero.tfiletransporter.transferproto.qrscanconn.model.QRCodeShare

import device.RemoteDevice

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.o_2
import kotlinx.coroutines.withContext

import log.AndroidLog

import network.AddressUtils

internal object PeersScan {
    private var TAG = WifiP2PApi.javaClass.simpleName

    /**
     * Errors are reported at most once per createQRCode call: the first notifyError wins and
     * createQRCode resets the flag.
     */
    private val errorReported = AtomicBoolean(false)

    /**
     * Replaced by each createQRCode call, so only the latest caller is notified. Reading it before
     * any createQRCode call throws UninitializedPropertyAccessException.
     */
    private lateinit var simpleCallback: SimpleCallback<RemoteDevice>

    const val qrCodeResultKey = "QR_CODE_RESULT_KEY"

    /**
     * Created on first use, then shared by every createQRCode call and by stopServerInBackground.
     */
    private val qrcodeServer by lazy {
        QRCodeScanServer(AndroidLog)
    }

    fun createQRCode(context: Context, createBitmap: (Bitmap) -> Unit, simpleCallback: SimpleCallback<RemoteDevice>) {
        this.simpleCallback = simpleCallback
        // Reset before launching so that the first error from this run can reach the new callback.
        errorReported.set(false)

        CoroutineScope(Dispatchers.c()).launch {
            // Read once so that the bind and the QR content use the same address.
            val localAddress = PeersConnect.localAddress
            // The listener is registered before binding. Every request is forwarded to
            // notifySuccess, which has no once-only guard, unlike errors.
            qrcodeServer.c(object : d_2 {
                override fun a(remoteDevice: RemoteDevice) {
                    AndroidLog.debug(TAG, "Receive request: $remoteDevice")
                    notifySuccess(remoteDevice)
                }

                override fun b(state: QRCodeScanState) {
                    AndroidLog.debug(TAG, "Qrcode server state: $state")
                }
            })

            // Any exception from the bind is captured. On failure the coroutine ends before a QR
            // code is built, so createBitmap is never called.
            val bindResult = qrcodeServer.runCatching{
                b_2.c(qrcodeServer, localAddress)
            }
            if(bindResult.isFailure){
                val error = "Bind address: $localAddress fail"
                AndroidLog.error(TAG, error)
                notifyError(error)
                return@launch
            }
            AndroidLog.debug(TAG, "Bind address success.")

            try {
                val qrcodeShare = QRCodeShare(
                    20230523,
                    DeviceUtils.getDeviceName(),
                    AddressUtils.encodeAddress(localAddress)
                )
                // If toJson returns null, the !! throws. The catch below reports this as a bitmap
                // failure.
                val content = qrcodeShare.toJson()!!

                val bitmap = getQrCodeBitmap(context, content)
                // createBitmap runs on the main thread, so the caller may update views directly.
                CoroutineScope(Dispatchers.Main).launch {
                    createBitmap(bitmap)
                }
            } catch (e: Throwable) {
                AndroidLog.error(TAG, "Create qrcode fail: ${e.message}", e)
                notifyError("Create qrcode bitmap fail.")
            }
        }
    }

    //生成二维码Bitmap
    suspend fun getQrCodeBitmap(activity: Context, content: String): Bitmap = withContext(Dispatchers.c()) {
        // Encodes the content as a 320x320 QR bit matrix. BarcodeEncoder then renders that matrix
        // into the returned Bitmap.
        var result = MultiFormatWriter().encode(
            String(content.toByteArray(),charset = Charsets.g),
            BarcodeFormat.QR_CODE,
            320,
            320
        )
        var bitmap = BarcodeEncoder().createBitmap(result)
        bitmap
    }

    /**
     * Only the first call after createQRCode reaches the callback; later errors are dropped.
     */
    private fun notifyError(error: String) {
        if (!errorReported.compareAndSet(false, true)) {
            return
        }
        simpleCallback.onError(error)
    }

    fun scanToConnect(activity: Activity, localAddress: InetAddress, json: String,optionCall:FileExploreCallback) {
        PeersSendDown.addDisposable(o_2.b(Dispatchers.Main){
            //获取qrscan对象
            val scanResult0 = listOf(json)
            // The list holds one element, so this is null only when fromJson returns null. An
            // exception thrown by fromJson is not caught here.
            val qrcodeShare = scanResult0.map { it.fromJson<QRCodeShare>() }.firstOrNull()
            if(qrcodeShare == null){
                val errorMsg = "Don't find any qrcode share: $scanResult0"
                withContext(Dispatchers.Main) {
                    optionCall.onShareNotFound(false, errorMsg)
                }
                return@b
            }
            // A new client is made for each scan and is not shared with the server object.
            val scanClient = com.almero.tfiletransporter.transferproto.qrscanconn.a_2(AndroidLog)
            //连接Server端
            kotlin.runCatching {
                // Decoding, connecting and sending the name run in that order. A failure at any
                // step skips the rest and ends in onFailure.
                val serverAddress = AddressUtils.decodeAddress(qrcodeShare.address)
                b_2.b(scanClient, serverAddress)
                //发送当前设备信息
                AndroidLog.debug(TAG, "Client connect address: $serverAddress success.")
                b_2.a(scanClient, serverAddress, DeviceUtils.getDeviceName())
                serverAddress
            }.onSuccess { serverAddress ->
                    withContext(Dispatchers.Main) {
                        Log.i(TAG, "localAddress:$localAddress,serverAddress:$serverAddress,remoteDeviceInfo:${qrcodeShare.deviceName}")
                    }
                    optionCall.onConnected(qrcodeShare, false)
            }.onFailure {
                  withContext(Dispatchers.Main) {
                      // The exception itself is dropped, so the callback only receives this fixed
                      // message.
                      optionCall.onConnectFail(false,"Scan to connect error")
                  }
            }
        }.i(activity))
    }

    /**
     * Called for every incoming request, so onSuccess can fire several times after one
     * createQRCode.
     */
    fun notifySuccess(device: RemoteDevice) {
        simpleCallback.onSuccess(device)
    }

    fun stopServerInBackground() {
        // Touching qrcodeServer here creates the server if createQRCode never ran. The call runs
        // on an executor so that the caller is not blocked.
        Dispatchers.c().asExecutor()
            .execute {
                qrcodeServer.h()
            }
    }
}
