/*
 * Holds a coroutine scope backed by a plain Job on the IO dispatcher, plus a private suspending
 * send entry point that takes a name and a content Uri.
 */
package com.fenvaro.wifip2plib.task

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class WifiP2pClientTask {
    val scope = CoroutineScope(Job()+ Dispatchers.IO)

    private suspend fun startSend(name: String, uri: Uri) {

    }

}
