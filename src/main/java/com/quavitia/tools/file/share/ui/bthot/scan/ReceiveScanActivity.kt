/*
 * Receiver-side screen that makes the device findable and ready to connect to, then hands off to
 * the verify or transfer screen. On create it starts and binds ReceiveService and shows the user's
 * name and head image. hasPer first makes Bluetooth discoverable, and once it is, it asks the
 * service to open the Wi-Fi hotspot. hasPer4Hot lets that request arrive before or after binding
 * finishes. The bound service reports back through three callback objects: one shows the SSID, one
 * draws a QR code of the connection info, and the others open the next screen and finish this one.
 */
package com.quavitia.tools.file.share.ui.bthot.scan

import android.app.Activity
import android.bluetooth.BluetoothAdapter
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
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.buildIs71
import com.quavitia.tools.file.share.service.hot.ReceiveCmdInterface
import com.quavitia.tools.file.share.service.hot.ReceiveConnectInterface
import com.quavitia.tools.file.share.service.hot.ReceiveService
import com.quavitia.tools.file.share.service.hot.WifiApOpen
import com.quavitia.tools.file.share.ui.bthot.verify.ReceiveVerifyActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.WifiApUtils
import com.quavitia.tools.file.share.weight.RippleViewSm
import kotlinx.coroutines.withContext

class ReceiveScanActivity : BaseScanActivity() {

    /**
     * Runs one of two stages per call. If the adapter is not both connectable and discoverable, it
     * asks the user for discoverability. Otherwise it moves on to opening the hotspot.
     */
    override fun hasPer() {
        if (BluetoothAdapter.getDefaultAdapter().scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            fun requestBlueScan() {
                val discoverableIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                        // 蓝牙可认性时间
                        putExtra(
                            BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                            300.apply { }
                        )
                    }
                startActivity(discoverableIntent)
            }

            // Post-increment compares the old value. The first call (0) asks for discoverability
            // directly, and every later call (1, 2, ...) first shows a dialog explaining why.
            if (countRequestBlue++ > 0) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.hint_scan_blue_fm)
                    .setPositiveButton(R.string.ok_s_m) { di, _ ->
                        ::requestBlueScan.apply {
                            invoke()
                            di?.dismiss()
                        }
                    }
                    .setNegativeButton(R.string.cancel_sm) { di, _ ->
                        receiverService?.stopIt()
                        // Calls the superclass directly, so the confirmation dialog in this
                        // class's onBackPressed is skipped after the service is stopped.
                        super.onBackPressed()
                        di?.dismiss()
                    }
                    .show()
            } else {
                requestBlueScan()
            }
        } else {
            // When buildIs71() holds and the hotspot is off, the system hotspot settings are
            // opened and this call stops there. hasPer4Hot stays unchanged.
            if (buildIs71() && !WifiApUtils.isApOn(applicationContext)) {
                WifiApUtils.openApSetting(this)
                return
            }
            val service = receiverService
            // The service is not bound yet, so a value of 1 is recorded and onServiceConnected
            // opens the AP once binding completes.
            if (service == null) {
                hasPer4Hot = 1
            } else {
                // Once the value is 2, repeated hasPer calls do not ask the service to open the AP
                // again.
                if (hasPer4Hot < 2) {
                    service.openWifiAp()
                    hasPer4Hot = 2
                }
            }
        }
    }

    var receiverService: ReceiveService? = null
    /**
     * Hotspot request state: 0 means nothing requested, 1 means requested before the service was
     * bound, and 2 means openWifiAp has been called.
     */
    var hasPer4Hot: Int = 0
    /**
     * Counts the discoverability requests made by hasPer. It decides whether the explaining dialog
     * is shown.
     */
    var countRequestBlue = 0

    /**
     * Attaches this activity's three callbacks when the binder is a ReceiveBinder, and detaches
     * them if the connection drops.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            if (iBinder is ReceiveService.ReceiveBinder) {
                receiverService = iBinder.getService()
                receiverService?.wifiApOpen = wifiApOpen
                receiverService?.cmdInterface = receiveCmdInterface
                receiverService?.addConnectListener(receiveConnectInterface)
                // Carries out a hotspot request that hasPer made while the service was still
                // unbound.
                if (hasPer4Hot == 1) {
                    receiverService?.openWifiAp()
                    hasPer4Hot = 2
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            receiverService?.wifiApOpen = null
            receiverService?.cmdInterface = null
            receiverService?.removeConnectListener(receiveConnectInterface)
            receiverService = null
        }
    }

    /**
     * Receives the hotspot details from the service. Only the SSID reaches the screen.
     */
    var wifiApOpen = WifiApOpen { ip, ssid, pwd, port ->
        showSsidPassword(ip, port, ssid, pwd)
    }

    var receiveConnectInterface = object : ReceiveConnectInterface {
        override fun connect() {
            TransferActivity.openTransfer4Receive(this@ReceiveScanActivity)
            finish()
        }

        // The QR bitmap is built from connectInfo's JSON on the IO dispatcher, then set on the
        // image view back on the lifecycle scope's thread. launchWhenCreated holds the work while
        // the activity is below CREATED.
        override fun portHas(connectInfo: IpInfo) {
            lifecycleScope.launchWhenCreated {
                val ivQrCode = findViewById<ImageView>(R.id.iv_qr_code_s_sm)

                val qrBitmap = withContext(CoroutinesHelper.IO) {
                    QrHelper.getQrCodeBitmap(
                        this@ReceiveScanActivity,
                        connectInfo.toJson()
                    )
                }

                ivQrCode.setImageBitmap(qrBitmap)
            }
        }
    }

    /**
     * When a client starts connecting, this screen is replaced by the verify screen.
     */
    var receiveCmdInterface = object : ReceiveCmdInterface {
        override fun clientStartConnect() {
            // now step is verify connect
            ReceiveVerifyActivity.openIt(this@ReceiveScanActivity)
            finish()
        }

        override fun disConnect(mac: String) {
        }
    }

    /**
     * Formats the SSID into the device-name label using the text_ssid_pwd_s_sm string resource.
     */
    private fun showSsidPassword(ip: String?, port: String?, ssid: String?, pwd: String?) {
        findViewById<TextView>(R.id.tv_device_name_sm).apply {
            text = getString(R.string.text_ssid_pwd_s_sm, ssid)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data?.action == BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE) {
                // discoverable request declined; nothing is done here
            }
        }
    }

    /**
     * With no bound service, back leaves at once. Otherwise the user must confirm, and confirming
     * stops the service before leaving.
     */
    override fun onBackPressed() {
        if (receiverService == null) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                .setMessage(R.string.hint_scan_break_fm)
                .setPositiveButton(R.string.ok_s_m) { di, _ ->
                    receiverService?.stopIt()
                    super.onBackPressed()
                    di?.dismiss()
                }
                .setNegativeButton(R.string.cancel_sm) { di, _ ->
                    di?.dismiss()
                }
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_receive)
        setToolbar(
            R.string.title_receive_file_sm,
            R.mipmap.ic_back_tb_black_,
            R.color.app_title_text_color
        )
        setWhiteBgAndBlackTextStatusBar()
        findViewById<TextView>(R.id.tv_receive_name_sm).apply {
            text = HeadIconH.getName(applicationContext)
        }
        // The head image is decoded off the main thread. The default image is set as it is, while
        // a custom one goes through ImageUtils.setImage with the view's current width and height.
        lifecycleScope.launchWhenCreated {
            val bit = withContext(CoroutinesHelper.IO) {
                HeadIconH.getHead2Bitmap(applicationContext)
            }
            bit?.let {
                if (HeadIconH.isDefault(applicationContext)) {
                    findViewById<ImageView>(R.id.iv_hear_receive_sm).setImageBitmap(it)
                } else {
                    findViewById<ImageView>(R.id.iv_hear_receive_sm).apply {
                        ImageUtils.setImage(
                            applicationContext,
                            bit, this,
                            width,
                            height,
                            true
                        )
                    }
                }
            }
        }

        // Starting the service as well as binding it keeps it running until it is stopped, even
        // after this activity unbinds.
        startService(Intent(this, ReceiveService::class.java))
        bindService(Intent(this, ReceiveService::class.java), serviceConnection, BIND_AUTO_CREATE)

    }

    /**
     * Unbinds only when receiverService is set, that is, after onServiceConnected ran. The
     * callbacks are cleared first so the service no longer calls into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (receiverService != null) {
            receiverService?.wifiApOpen = null
            receiverService?.cmdInterface = null
            receiverService?.removeConnectListener(receiveConnectInterface)
            unbindService(serviceConnection)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow goes through onBackPressed, so it shows the same confirmation
        // as the back key.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // The ripple animation runs only while the activity is in the foreground. onPause stops
        // it.
        findViewById<RippleViewSm>(R.id.rol_r_e_sm).start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<RippleViewSm>(R.id.rol_r_e_sm).stop()
    }
}
