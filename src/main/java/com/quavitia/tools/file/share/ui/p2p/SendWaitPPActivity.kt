/*
 * Shows the chosen receiver and drives one connection attempt through SendWlanService. onCreate
 * reads the P2PInfo, fills the views and binds the service. onServiceConnected registers
 * wlanInterface, calls create and then tryConnectDevice, and the service reports back through that
 * listener. connect hands over to TransferActivity and closes this screen, while the other two
 * callbacks only show toasts and leave the user waiting here. onDestroy removes the listener and
 * unbinds only when the bind succeeded.
 */
package com.quavitia.tools.file.share.ui.p2p

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.service.wlan.WlanInterface
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.log.logV

/**
 * Connect screen: binds the SendWlanService that SendScanPPActivity started, asks it to connect to
 * the chosen receiver and opens the transfer screen once the socket pair is up. Cancel (or back)
 * drops the attempt and returns to the send screen.
 */
class SendWaitPPActivity : BaseManageActivity() {

    companion object {
        private const val EXTRA_P2P_INFO = "p2p_info"

        /**
         * The P2PInfo travels as a Serializable extra, which is how onCreate reads it back.
         */
        fun openIt(activity: Activity, p2PInfo: P2PInfo) {
            activity.startActivity(
                Intent(activity, SendWaitPPActivity::class.java).putExtra(EXTRA_P2P_INFO, p2PInfo)
            )
        }
    }

    private lateinit var p2PInfo: P2PInfo
    var sendService: SendWlanService? = null
    private var bound = false

    /**
     * Created lazily once, so the very object added in onServiceConnected is the one removed in
     * onServiceDisconnected and onDestroy; a new instance each time would leave the registered one
     * behind.
     */
    val wlanInterface: WlanInterface by lazy {
        object : WlanInterface {
            override fun connect() {
                logV("SendWaitPPActivity connect")
                // Opens the transfer screen on SendWlanService, the service this screen is bound
                // to, and closes this one so back does not return to a finished connect attempt.
                TransferActivity.openTransfer4SendWlan(this@SendWaitPPActivity)
                finish()
            }

            override fun connectSocket(info: P2PInfo) {
                showToast(getString(R.string.hint_connect_socket_sm, info.userName))
            }

            override fun disConnectDevice(mac: String) {
                // The mac is not used; the user stays on this screen and can still cancel.
                showToast(getString(R.string.hint_connect_device_error_sm))
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Only the SendWlanService binder is accepted; any other binder leaves sendService
            // null and no attempt starts. The listener is added before tryConnectDevice so a
            // result reported during that call already reaches this screen.
            if (service is SendWlanService.SendWlanBinder) {
                sendService = service.selfService
                sendService?.addConnectListener(wlanInterface)
                sendService?.create()
                sendService?.tryConnectDevice(p2PInfo)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Dropping the reference keeps cancelAndBack and onDestroy from calling a service
            // whose connection is gone.
            sendService?.removeConnectListener(wlanInterface)
            sendService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrong-typed extra closes the screen before p2PInfo, the lateinit that the
        // connection and cancel paths read, is set; binding is skipped too, so bound stays false.
        val info = intent.getSerializableExtra(EXTRA_P2P_INFO) as? P2PInfo
        if (info == null) {
            finish()
            return
        }
        p2PInfo = info
        setContentView(R.layout.activity_send_wait_p_p)
        setToolbar(R.string.title_send_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()
        findViewById<TextView>(R.id.tv_name_wait_sm).text = info.userName
        // The avatar is looked up by userIcon; when there is no entry, the layout's own image
        // stays.
        HeadIconH.DEFAULT_AVATAR[info.userIcon]?.let {
            findViewById<ImageView>(R.id.iv_hear_wait_sm).setImageResource(it)
        }
        findViewById<TextView>(R.id.tv_hint_wait_sm).text = getString(R.string.hint_connect_socket_sm, info.userName)
        findViewById<Button>(R.id.btn_cancel_wait_sm).setOnClickListener { cancelAndBack() }
        // bindService returns false when the bind fails, and bound records that so onDestroy
        // unbinds only a connection that exists; BIND_AUTO_CREATE creates the service if it is not
        // running.
        bound = bindService(Intent(this, SendWlanService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun cancelAndBack() {
        // When the service is not bound yet, no cancel is sent and only the screens change.
        sendService?.cancelConnect(p2PInfo)
        startActivity(Intent(this, SendScanPPActivity::class.java))
        finish()
    }

    /**
     * Back, the toolbar's home button and Cancel all go through cancelAndBack, so leaving by any
     * of them cancels the attempt.
     */
    override fun onBackPressed() {
        cancelAndBack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            cancelAndBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before unbinding so the service no longer calls a destroyed
        // screen.
        sendService?.removeConnectListener(wlanInterface)
        sendService = null
        if (bound) {
            bound = false
            unbindService(serviceConnection)
        }
    }
}
