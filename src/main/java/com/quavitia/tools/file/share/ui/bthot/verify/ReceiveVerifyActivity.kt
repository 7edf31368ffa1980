/*
 * Waits on the receiver's side until the sender's sockets are in place, then hands over to the
 * transfer screen. It binds ReceiveService in onCreate. Once bound, it either goes on at once or
 * registers receiveConnectInterface to be called later. onDestroy unregisters the listener and
 * unbinds. The screen also shows the device's own name and picture.
 */
package com.quavitia.tools.file.share.ui.bthot.verify

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.service.hot.ReceiveConnectInterface
import com.quavitia.tools.file.share.service.hot.ReceiveService
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.withContext

/**
 * The receiver's side of [SendVerifyActivity]: shown once the sender has asked to connect (BT
 * command 7), it waits on [ReceiveService] for the socket pair and then opens the transfer screen.
 */
class ReceiveVerifyActivity : BaseManageActivity() {
    companion object {
        fun openIt(ctx: Activity) {
            ctx.startActivity(Intent(ctx, ReceiveVerifyActivity::class.java))
        }
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onBackPressed and onDestroy
     * check it to tell whether the service is connected.
     */
    var receiveService: ReceiveService? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is ReceiveService.ReceiveBinder) {
                receiveService = service.getService()
                // The pair may have arrived while this screen was opening.
                if (receiveService?.isHasTransfer == true) {
                    receiveConnectInterface.connect()
                } else {
                    receiveService?.addConnectListener(receiveConnectInterface)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Runs when the service's process goes away, not on unbind. The field is cleared, so a
            // back press then leaves without asking.
            receiveService?.removeConnectListener(receiveConnectInterface)
            receiveService = null
        }
    }

    var receiveConnectInterface = object : ReceiveConnectInterface {
        // Finishes this screen after opening the transfer screen, so backing out of the transfer
        // does not return here.
        override fun connect() {
            logV("ReceiveVerifyActivity connect")
            TransferActivity.openTransfer4Receive(this@ReceiveVerifyActivity)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_ip_sm)
        setToolbar(R.string.title_receive_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()
        findViewById<TextView>(R.id.tv_verify_name_sm).text = HeadIconH.getName(applicationContext)
        lifecycleScope.launchWhenCreated {
            // The picture is decoded off the main thread and set back on it. With no picture, the
            // view keeps what the layout gives it.
            val head = withContext(CoroutinesHelper.IO) { HeadIconH.getHead2Bitmap(applicationContext) }
            if (head != null) {
                findViewById<ImageView>(R.id.iv_hear_wait_sm).setImageBitmap(head)
            }
        }
        // BIND_AUTO_CREATE starts the service if it is not running, and keeps it alive while this
        // screen is bound.
        bindService(Intent(this, ReceiveService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onBackPressed() {
        // As on the sender's side: while bound, leaving asks first and stops the service.
        if (receiveService == null) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                .setMessage(R.string.hint_verify_break_fm)
                .setPositiveButton(R.string.ok_s_m) { di, _ ->
                    receiveService?.stopIt()
                    // The service is stopped before leaving, so no connection arrives after this
                    // screen is gone.
                    super.onBackPressed()
                    di?.dismiss()
                }
                .setNegativeButton(R.string.cancel_sm) { di, _ -> di?.dismiss() }
                .show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow goes through the same confirmation as the back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiveService != null) {
            // The listener is removed before unbinding, so the service keeps no reference to a
            // destroyed activity.
            receiveService?.removeConnectListener(receiveConnectInterface)
            unbindService(serviceConnection)
        }
    }
}
