/*
 * Shows a localized connection-error alert, suspends until it completes, then finishes the
 * activity and logs the exit.
 */
package com.quavitia.tools.file.share.filetransport

import android.util.Log
import com.quavitia.tools.file.share.R
import kotlinx.coroutines.rx3.await
import ads.InterstitialAdsRule

internal suspend fun FileTransportActivity.showConnectionErrorAndFinish(): Int {
    val message = getString(R.string.connection_error_title)
    val desc = getString(R.string.connection_error_message)
    // Wait until the alert is closed before leaving the screen
    InterstitialAdsRule.showAlertDialog(this, title = message, message = desc).await()
    finish()
    // The returned Int is whatever Log.e returns, the number of bytes written, not a status code.
    return Log.e("Handshake", "finish")
}
