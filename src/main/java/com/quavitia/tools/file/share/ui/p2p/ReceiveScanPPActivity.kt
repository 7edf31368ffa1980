/*
 * Shows the receiving side of a Wi-Fi peer-to-peer transfer: it keeps ReceiveWlanService running,
 * shows this device's QR code and names, and moves to TransferActivity once a sender connects.
 * Control passes from onCreate, which starts, binds and registers, to serviceConnection, which
 * registers wlanInterface with the service; the service then calls back into wlanInterface with
 * the device info or a connection. Wi-Fi broadcasts and the retry button drive updateRippleState,
 * which switches between the normal and retry ripple views. Leaving through back, the toolbar or
 * onDestroy removes the listener, unbinds and stops the service.
 */
package com.quavitia.tools.file.share.ui.p2p

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.dialog.SendPermissionDialog
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.goToSystemLocationSetting
import com.quavitia.tools.file.share.helper.hasLocation
import com.quavitia.tools.file.share.helper.requestLocation
import com.quavitia.tools.file.share.helper.systemLocationServiceIsOpen
import com.quavitia.tools.file.share.service.wlan.ReceiveWlanService
import com.quavitia.tools.file.share.service.wlan.WlanInterface
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.RippleViewSm
import com.quavitia.tools.file.share.weight.RippleViewSmYellow
import com.quavitia.tools.promotion.kt.createNativeAd

import kotlinx.coroutines.withContext

class ReceiveScanPPActivity : WlanPermissionActivity() {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or exit; onBackPressed
     * uses it to decide whether leaving needs confirmation.
     */
    var receiveService: ReceiveWlanService? = null
    private var adContainer: ViewGroup? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Other binder types are ignored, so receiveService stays null and the rest of the
            // screen treats the service as not bound.
            if (binder is ReceiveWlanService.SendWlanBinder) {
                receiveService = binder.service
                receiveService?.addConnectListener(wlanInterface)
                // The service is created here only when isHasPer() allows it; otherwise onResume's
                // request call reaches startReceiveService to create it later.
                if (isHasPer()) receiveService?.create()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The same lazily built wlanInterface instance is passed to add and remove, so removal
            // matches the listener that was registered.
            receiveService?.removeConnectListener(wlanInterface)
            receiveService = null
        }
    }

    var deviceStr = "02:00:00:00:00:00"//默认这样设置


    /**
     * Built once on first use, so every add and remove call across the class refers to one object.
     */
    val wlanInterface: WlanInterface by lazy {
        object : WlanInterface {
            override fun connect() {
                super.connect()
                // A connected peer means scanning is over: the transfer screen opens and this
                // screen finishes, which runs onDestroy's cleanup.
                TransferActivity.openTransfer4ReceiveWlan(this@ReceiveScanPPActivity)
                finish()
            }

            @SuppressLint("SetTextI18n")
            override fun onSelfDevice(device: P2PInfo) {
                findViewById<TextView>(R.id.tv_receive_name_sm).text = getString(R.string.username_sm)
                findViewById<TextView>(R.id.tv_receive_name_sm2).text = device.userName
                findViewById<TextView>(R.id.tv_device_name_sm).text = getString(R.string.device_name_sm)
                findViewById<TextView>(R.id.tv_device_name_sm2).text = device.deviceName
                // The QR encoding runs in a lifecycle coroutine; launchWhenCreated holds the block
                // until the activity is at least CREATED.
                lifecycleScope.launchWhenCreated {
                    val qrC = with(P2PInfo) { device.toQrCode() }
                    deviceStr = qrC
                    logV("onSelfDevice() qrCode = $qrC")
                    findViewById<ImageView>(R.id.iv_qr_code_p_sm).apply {
                        setImageBitmap(QrHelper.getQrCodeBitmap(this@ReceiveScanPPActivity, qrC))
                    }
                    // A QR image is now shown, so the error text placed over it is hidden.
                    findViewById<TextView>(R.id.tv_error_qr_code_sm).visibility = View.GONE
                }

            }
        }
    }
    /**
     * Fires on Wi-Fi state and connectivity changes so the ripple views follow the radio without a
     * manual retry.
     */
    var wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            //动态设置 wifi打开或是其他属性的
            updateRippleState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_scan_p_p)
        setToolbar(R.string.title_receive_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()
        adContainer = findViewById(R.id.receive_ad_t_c_sm)
        // The ad is loaded into the container here; onDestroy clears its child views.
        adContainer?.let {
            it.createNativeAd(this, 0, false)
        }

        lifecycleScope.launchWhenCreated {
            // The head bitmap is read on CoroutinesHelper.IO and the views are set back on the
            // main thread; a null bitmap leaves both avatars untouched.
            withContext(CoroutinesHelper.IO) { HeadIconH.getHead2Bitmap(applicationContext) }?.let {
                // Default heads are set directly, while custom ones go through ImageUtils.setImage
                // with each view's current width and height.
                if (HeadIconH.isDefault(applicationContext))
                {
                    findViewById<ImageView>(R.id.iv_hear_receive_sm).setImageBitmap(it)
                    findViewById<ImageView>(R.id.iv_hear_receive_sm_retry).setImageBitmap(it)
                }else{
                    ImageUtils.setImage(applicationContext,
                        it, findViewById(R.id.iv_hear_receive_sm),findViewById<ImageView>(R.id.iv_hear_receive_sm).width,findViewById<ImageView>(R.id.iv_hear_receive_sm).height,true)
                    ImageUtils.setImage(applicationContext,
                        it, findViewById(R.id.iv_hear_receive_sm_retry),findViewById<ImageView>(R.id.iv_hear_receive_sm_retry).width,findViewById<ImageView>(R.id.iv_hear_receive_sm_retry).height,true)
                }
            }
        }
        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            onRetryClick(it)
        }
        // Starting the service and then binding means it keeps running until stopService, not only
        // while bound; every exit path therefore both unbinds and stops it.
        startService(Intent(this@ReceiveScanPPActivity,ReceiveWlanService::class.java))
        bindService(
            Intent(this@ReceiveScanPPActivity, ReceiveWlanService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // CONNECTIVITY_ACTION is added beside WIFI_STATE_CHANGED_ACTION so that network changes
        // also refresh the ripple views.
        var filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(wifiReceiver, filter)
    }

    //exit

    private fun exitAndStopService(di: DialogInterface?, i: Int) {
        // Runs the normal back handling first, then tears down the service; each step sits inside
        // the try, so one failing call skips the steps after it.
        super.onBackPressed()
        try {
            receiveService?.removeConnectListener(wlanInterface)
            receiveService?.destroyIt()
            unbindService(serviceConnection)
            stopService(Intent(this, ReceiveWlanService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        di?.dismiss()
    }

    private fun dismissDialog(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }

    private fun onRetryClick(v: View) {
        // All three conditions must hold to skip the dialog: Wi-Fi on, location permission granted
        // and system location enabled.
        if (FTPServerService.isWifiEnabled() && hasLocation(this) && systemLocationServiceIsOpen(this)) {
            updateRippleState()
        } else {
            SendPermissionDialog.createDialog(this@ReceiveScanPPActivity) {
                // The dialog callback fixes one missing condition per tap, in this order: Wi-Fi,
                // location service, permission. Example: with Wi-Fi off and location off, the
                // first tap only turns on Wi-Fi.
                if (!FTPServerService.isWifiEnabled()) {
                    var wifiManager =
                        applicationContext.getSystemService(Context.WIFI_SERVICE)
                                as WifiManager
                    //toggle wifi
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android 10 apps can no longer turn Wi-Fi on themselves, so the
                        // system connectivity panel is opened for the user instead.
                        startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                    } else {
                        wifiManager.setWifiEnabled(true)
                    }
                } else if (!systemLocationServiceIsOpen(this@ReceiveScanPPActivity)) {
                    goToSystemLocationSetting(this@ReceiveScanPPActivity)
                } else if (!hasLocation(this@ReceiveScanPPActivity)) {
                    // Once permission is granted, the ripple views are refreshed.
                    this@ReceiveScanPPActivity.requestLocation({
                        updateRippleState()
                    })
                }
            }.show()
        }
    }

    private fun startReceiveService() {
        logV("request isRunnable??")
        // Does nothing while the service is still unbound; onServiceConnected creates it later if
        // isHasPer() allows.
        receiveService?.create()
    }

    private fun releaseAndExit() {
        try {
            receiveService?.removeConnectListener(wlanInterface)
            receiveService?.destroyIt()
            unbindService(serviceConnection)
            stopService(Intent(this@ReceiveScanPPActivity, ReceiveWlanService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Here the service is released before the back handling, the reverse of
        // exitAndStopService.
        super.onBackPressed()
    }

    internal fun updateRippleState() {
        // Only the Wi-Fi state picks the view set; location state does not affect this method.
        if (FTPServerService.isWifiEnabled()) {
            findViewById<RippleViewSmYellow>(R.id.rol_r_e_sm_retry).stop()
            findViewById<RippleViewSm>(R.id.rol_r_e_sm).start()
            findViewById<ConstraintLayout>(R.id.layout_ripple_retry).visibility = View.GONE
            findViewById<Group>(R.id.group_ripple_normal).visibility = View.VISIBLE
        } else {
            findViewById<RippleViewSmYellow>(R.id.rol_r_e_sm_retry).start()
            findViewById<RippleViewSm>(R.id.rol_r_e_sm).stop()
            // INVISIBLE rather than GONE keeps the normal group's space in the layout while the
            // retry layout is shown.
            findViewById<Group>(R.id.group_ripple_normal).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.layout_ripple_retry).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        // With no bound service there is nothing to stop, so back exits at once; otherwise the
        // user confirms first.
        if (null == receiveService) super.onBackPressed()
        else {
            try {
                AlertDialog.Builder(this@ReceiveScanPPActivity)
                    .setMessage(R.string.hint_scan_break_fm)
                    .setPositiveButton(R.string.ok_s_m) { di, i ->
                        exitAndStopService(
                            di,
                            i
                        )
                    }
                    .setNegativeButton(R.string.cancel_sm) { di, i ->
                        dismissDialog(
                            di,
                            i
                        )
                    }
                    .show()
            } catch (e: Exception) {
                // Errors from building or showing the dialog are only printed, so back then does
                // nothing.
                e.printStackTrace()
            }

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        logV("ReceiveScanPPActivity onDestroy")
        // Removing the ad's child views lets nothing stay attached to the finished activity.
        adContainer?.apply {
            adContainer?.removeAllViews()
        }

        receiveService?.apply {
            // unbindService throws IllegalArgumentException if the connection is no longer bound,
            // as after exitAndStopService; the catch absorbs that.
            try {
                removeConnectListener(wlanInterface)
                this@ReceiveScanPPActivity.unbindService(serviceConnection)
                this@ReceiveScanPPActivity.stopService(Intent(this@ReceiveScanPPActivity, ReceiveWlanService::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            logV("ReceiveScanPPActivity onDestroy t")
        }
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps destroy
            // from failing.
            unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The toolbar up arrow follows the same path as the back key, including the
            // confirmation dialog.
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Matches the start in onResume, so the ripple is animated only while the screen is in the
        // foreground.
        findViewById<RippleViewSm>(R.id.rol_r_e_sm).stop()
    }

    override fun onResume() {
        super.onResume()
        findViewById<RippleViewSm>(R.id.rol_r_e_sm).start()
        // Each resume passes startReceiveService and releaseAndExit to the inherited request call,
        // so the permission check repeats after returning from settings.
        request(::startReceiveService,::releaseAndExit)
    }

}
