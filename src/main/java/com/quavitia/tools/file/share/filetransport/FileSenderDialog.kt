/*
 * Turns a callback-based sender dialog into a suspend call: the caller stays suspended until the
 * dialog's callback hands its result to the continuation via safeResume.
 */
package com.quavitia.tools.file.share.filetransport

import android.app.Activity
import java.net.InetAddress
import kotlinx.coroutines.suspendCancellableCoroutine
import kb.FileInfo
import fb.safeResume

suspend fun showFileSenderDialog(
    activity: Activity,
    address: InetAddress,
    list: List<FileInfo>,
): FileSenderResult = suspendCancellableCoroutine { continuation ->
    val fileSenderDialog = FileSenderDialog(
        activity,
        address,
        list
    ) { result: FileSenderResult ->
        continuation.safeResume(result)
    }
    // The callback is attached before the dialog is shown, so any result it reports can resume the
    // waiting caller.
    fileSenderDialog.show()
}
