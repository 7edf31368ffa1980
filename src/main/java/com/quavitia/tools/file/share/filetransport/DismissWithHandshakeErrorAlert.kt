/*
 * Dismisses a dialog, shows a connection-error alert with a fixed handshake message, and finishes
 * the activity only after that alert completes.
 */
package com.quavitia.tools.file.share.filetransport

import android.app.Dialog
import com.quavitia.tools.file.share.R
import kotlinx.coroutines.rx3.await
import ads.InterstitialAdsRule

internal suspend fun Dialog.dismissWithHandshakeErrorAlert(activity: FileTransportActivity) {
    dismiss()
    val message = activity.getString(R.string.connection_error_title)
    InterstitialAdsRule.showAlertDialog(activity, title = message, message = "Handshake error").await()
    activity.finish()
}
