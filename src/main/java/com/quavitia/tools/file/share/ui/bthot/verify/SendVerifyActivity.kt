/*
 * Shows a waiting screen while the sending side waits for a receiver to connect. On create it
 * shows the user's name and head image, animates a progress bar and binds SendService. Once bound,
 * it registers sendConnectInterface with the service. A successful connect opens the transfer
 * screen and finishes this one, while a connection error shows a dialog that stops the service.
 * While a service is bound, back presses ask for confirmation first, and onDestroy detaches the
 * listener and unbinds.
 */
package com.quavitia.tools.file.share.ui.bthot.verify

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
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
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.service.hot.SendConnectInterface
import com.quavitia.tools.file.share.service.hot.SendService
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.ProgressBarSmA
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SendVerifyActivity : BaseManageActivity() {
    companion object {
        /**
         * The user argument is never put into the intent, so only the activity is started.
         */
        fun openIt(ctx: Activity, user: User? = null) {
            val intent = Intent(ctx, SendVerifyActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    /**
     * Set only between onServiceConnected and onServiceDisconnected. onBackPressed and onDestroy
     * test it to decide whether a service must be stopped or unbound.
     */
    var sendService: SendService? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Only a SendBinder yields the service. Any other binder leaves sendService null, so
            // back presses exit directly.
            if (service is SendService.SendBinder) {
                sendService = service.getService()
                sendService?.addConnectListener(sendConnectInterface)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clears sendCmdInterface and removes the listener before dropping the reference, so
            // the service no longer calls into this activity.
            sendService?.sendCmdInterface = null
            sendService?.removeConnectListener(sendConnectInterface)
            sendService = null
        }

    }
    var sendConnectInterface: SendConnectInterface = object : SendConnectInterface {
        override fun connect() {
            logV("SendVerifyActivity connect")
            // Called by the service when a peer connects. Calling finish keeps this screen out of
            // the back stack behind the transfer screen.
            TransferActivity.openTransfer4Send(this@SendVerifyActivity)
            finish()
        }

        override fun errorConnect() {
            logV("SendVerify errorConnect")
            val dialog = AlertDialog.Builder(this@SendVerifyActivity)
                .setMessage(getString(R.string.time_out_again_sm))
            // Both buttons stop the service and then call the overridden onBackPressed. Because
            // stopIt does not clear sendService here, that call opens the confirmation dialog.
            dialog.setPositiveButton(R.string.ok_s_m) { this_, which ->
                sendService?.stopIt()
                onBackPressed()
                this_?.dismiss()
            }
                .setNegativeButton(R.string.exit_sm) { this_, which ->
                    sendService?.stopIt()
                    onBackPressed()
                    this_?.dismiss()
                }
                .show()
        }
    }

    /**
     * Calls super.onBackPressed to skip the sendService check in the override and actually leave
     * the screen.
     */
    private fun stopServiceAndExit(this_: DialogInterface?, which: Int) {
        sendService?.stopIt()
        super.onBackPressed()
        this_?.dismiss()
    }

    private fun dismissDialog(this_: DialogInterface?, which: Int) {
        this_?.dismiss()
    }

    /**
     * With no bound service there is nothing to stop, so back exits at once.
     */
    override fun onBackPressed() {
        if (sendService == null) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                .setMessage(R.string.hint_verify_break_fm)
                .setPositiveButton(R.string.ok_s_m, this::stopServiceAndExit)
                .setNegativeButton(R.string.cancel_sm, this::dismissDialog)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_ip_sm)
        setToolbar(R.string.title_send_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()
        findViewById<TextView>(R.id.tv_verify_name_sm).text =
            HeadIconH.getName(applicationContext)
        // The head bitmap is loaded on the IO dispatcher, then set on the image view. A default
        // head is set directly; a custom one goes through ImageUtils with the view's current width
        // and height.
        lifecycleScope.launchWhenCreated {
            val h2 = withContext(CoroutinesHelper.IO) { HeadIconH.getHead2Bitmap(applicationContext) }
            if (h2 != null) {
                if (HeadIconH.isDefault(applicationContext)) {
                    findViewById<ImageView>(R.id.iv_hear_wait_sm).setImageBitmap(h2)
                } else {
                    ImageUtils.setImage(
                        applicationContext,
                        h2,
                        findViewById(R.id.iv_hear_wait_sm),
                        findViewById<ImageView>(R.id.iv_hear_wait_sm).width,
                        findViewById<ImageView>(R.id.iv_hear_wait_sm).height,
                        true,
                    )
                }
            }

            // Simulated progress: advances one step at random intervals until past 90
            launch(CoroutinesHelper.IO) {
                var progress = 0f
                // Returns early if the scope was cancelled, for example when the activity is
                // destroyed.
                if (!isActive) {
                    return@launch
                }
                delay(Random.nextInt(100).toLong())
                while (true) {
                    // This loop runs on IO, so each view update is posted to Main.
                    launch(CoroutinesHelper.Main) {
                        findViewById<ProgressBarSmA>(R.id.pg_verify_sm).setPg(progress)
                    }
                    // The test uses the value before the increment. At previous 90 the loop still
                    // delays, posts 91 next, then sees 91 > 90 and stops. That gives 92 steps from
                    // 0 to 91, each 0 to 99 ms apart.
                    val previous = progress
                    progress += 1f
                    if (previous <= 90) {
                        if (!isActive) {
                            return@launch
                        }
                        delay(Random.nextInt(100).toLong())
                    } else {
                        return@launch
                    }
                }
            }
        }
        // BIND_AUTO_CREATE creates the service if it is not running. Binding starts right away,
        // alongside the coroutine.
        bindService(Intent(this, SendService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listener removal and unbinding happen only when a service reference was received.
        if (sendService != null) {
            sendService?.sendCmdInterface = null
            sendService?.removeConnectListener(sendConnectInterface)
            unbindService(serviceConnection)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button goes through onBackPressed, so it gets the same confirmation
            // as the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
