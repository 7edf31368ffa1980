/*
 * Returns the Dialog built by showLoadingDialog for this activity, so callers can dismiss it
 * later.
 */
package com.quavitia.tools.file.share.filetransport

import android.app.Dialog
import com.quavitia.tools.file.share.filetransport.commomdialog.showLoadingDialog

internal fun FileTransportActivity.loadingDialog(): Dialog =
    showLoadingDialog(this, false)
