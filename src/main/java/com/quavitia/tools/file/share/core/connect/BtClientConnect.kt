/*
 * Opens, as a Bluetooth RFCOMM client, two connections to one remote device on an IO coroutine: a
 * message socket first, then a file socket. The message socket gets one attempt. The file socket
 * is tried only after the message socket connects, with up to three attempts. The pair is
 * published through transferLiveData only when both sockets report connected. Otherwise the result
 * is only logged and observers receive nothing. BtServerConnect accepts these two connections in
 * the same order.
 */
package com.quavitia.tools.file.share.core.connect

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.launch

class BtClientConnect(ctx: Application) :
    ConnectInterface<BluetoothSocket, BluetoothSocket>(ctx) {

    fun connect(dev: BluetoothDevice) {

        // The socket calls below block, so they run on the IO dispatcher. The coroutine is tied to
        // viewModelScope, so clearing the view model cancels it.
        viewModelScope.launch(CoroutinesHelper.IO) {

            var msg: BluetoothSocket? = null
            // Targets the remote service registered under msgConnectUUID. This must match the UUID
            // the server listens on first.
            msg = dev.createRfcommSocketToServiceRecord(msgConnectUUID);
            if (msg != null) {
                try {
                    msg.connect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // connect() exceptions are swallowed above, so success is judged by isConnected
                // instead.
                if (msg.isConnected) {
                    logV("msg connect sure ")
                } else {
                    logV("msg connect error")
                    msg = null
                }
            } else {
                logV("msg null ")
                msg = null
            }


            var file: BluetoothSocket? = null
            if (msg != null) {
                var count = 3
                // The post-decrement lets count values 3, 2 and 1 pass, so there are at most three
                // attempts. The logged count after each failure is 2, 1, then 0.
                while (file == null && count-- > 0) {
                    val f = dev.createRfcommSocketToServiceRecord(fileConnectUUID);
                    if (f != null) {
                        try {
                            f.connect()
                        }catch (e: Exception){
                            e.printStackTrace()
                            logV("count $count")
                        }

                        if (f.isConnected) {
                            logV("file connect sure ")
                            file = f
                        } else {
                            logV("file connect error")
                            file = null
                        }
                    } else {
                        logV("file null")
                        file = null
                    }
                }
            } else {
                file = null
            }

            if (msg != null && file != null)
                // postValue is used because this runs off the main thread.
                transferLiveData.postValue(Pair(msg, file))
            else
                logV("wtf it ${msg == null} ${file == null}")

        }

    }


    fun cancleConnect() {


    }

    override fun onCleared() {
        super.onCleared()
        cancleConnect()
    }

}
