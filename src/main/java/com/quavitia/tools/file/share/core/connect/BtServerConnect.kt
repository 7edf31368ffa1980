/*
 * Acts as the Bluetooth RFCOMM server side. On an IO coroutine it accepts a message connection on
 * msgConnectUUID, then a file connection on fileConnectUUID, each from its own listening socket.
 * Each listening socket is closed once its loop ends. isWaiting keeps a second call from starting
 * another listen while one is running. The accepted pair is posted to transferLiveData only when
 * both sockets are connected.
 */
package com.quavitia.tools.file.share.core.connect

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Build
import java.io.IOException
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BtServerConnect(ctx: Application) :
    ConnectInterface<BluetoothSocket, BluetoothSocket>(ctx) {

    private var job: Job? = null
    /**
     * Service record name advertised for both listening sockets. It defaults to the device's
     * product name.
     */
    var name: String = Build.PRODUCT

    fun cancleConnect() {
        job?.cancel()
        job = null
    }

    override fun onCleared() {
        super.onCleared()
        cancleConnect()
    }


    /**
     * Written on the IO coroutine and read on the caller's thread, so it is volatile.
     */
    @Volatile
    var isWaiting = false
    fun openFileSocket() {

        job?.cancel()

        // Returns early while a listen is in progress, so only one set of server sockets exists at
        // a time.
        if (isWaiting) return

        isWaiting = true

        viewModelScope.launch(Dispatchers.IO) {
            var msg: BluetoothSocket? = null
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val server =
                adapter.listenUsingRfcommWithServiceRecord(name, msgConnectUUID)


            var count = 3
            while (msg == null && count-- > 0) {
                val f = try {
                    // 1000 * 12 gives a 12,000 ms timeout, and a timeout throws IOException, which
                    // becomes null here. With three attempts, the server waits up to about 36 s in
                    // total.
                    server.accept(1000 * 12)
                } catch (e: IOException) {
                    null
                }

                if (f != null) {
                    if (f.isConnected) {
                        logV("msg connect sure")
                        msg = f
                    } else {
                        logV("msg connect error")
                        msg = null
                    }
                } else {
                    logV("msg null")
                    withContext(Dispatchers.Main) { showToast("error msg connect") }
                    msg = null
                }

            }

            // Closing the listening socket stops further accepts but leaves an already accepted
            // socket open.
            server.close()

            var file: BluetoothSocket? = null
            if (msg != null) {
                val server =
                    adapter.listenUsingRfcommWithServiceRecord(name, fileConnectUUID)

                var count = 3
                while (file == null && count-- > 0) {
                    // Unlike the message accept, this has no timeout and blocks until a client
                    // connects.
                    val f = server.accept()

                    if (f != null) {
                        if (f.isConnected) {
                            logV("file connect sure")
                            file = f
                        } else {
                            logV("file connect error")
                            file = null
                        }

                    } else {
                        logV("file null")
                        showToast("error file connect")
                        file = null
                    }

                }
                server.close()
            } else {
                file = null
            }

            if (msg != null && file != null)
                transferLiveData.postValue(Pair(msg, file))
            else
                logV("wtf it ${msg == null} ${file == null}")

            // Cleared once both accept phases finish, so a later openFileSocket call can listen
            // again.
            isWaiting = false

        }


    }

}
