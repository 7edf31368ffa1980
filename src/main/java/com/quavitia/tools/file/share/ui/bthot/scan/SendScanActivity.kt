/*
 * Lets the sender find nearby receivers and connect to one, either by tapping a discovered device
 * or by scanning a QR code. It starts and binds SendService, then registers sendCmdInterface and
 * sendConnectInterface with it. Scanning begins only after both the permission callback hasPer and
 * the binding have happened, in either order, and hasPer4Hot tracks which has happened. Discovered
 * devices arrive through devInfo and are stored in serverInfo, keyed by slot index, and that index
 * selects the avatar and name views from ivHear and tvName. A verify request opens
 * SendVerifyActivity, a completed connection opens TransferActivity, and either one finishes this
 * screen.
 */
package com.quavitia.tools.file.share.ui.bthot.scan

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.BtInfo
import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.core.cmd.CommandDataHelper
import com.quavitia.tools.file.share.dialog.HintDialog
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.service.hot.SendCmdInterface
import com.quavitia.tools.file.share.service.hot.SendConnectInterface
import com.quavitia.tools.file.share.service.hot.SendService
import com.quavitia.tools.file.share.ui.bthot.verify.SendVerifyActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.RippleViewSm

import kotlinx.coroutines.withContext

class SendScanActivity : BaseScanActivity() {

    /**
     * 0 未授权
     * 1 已授权（但服务未连接）
     * 2 已开始搜索
     */
    var hasPer4Hot = 0

    /**
     * Null until binding completes and reset on disconnect, so every call made through ?. before
     * then is silently dropped.
     */
    var sendService: SendService? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is SendService.SendBinder) {
                sendService = service.getService()
                sendService?.sendCmdInterface = sendCmdInterface
                sendService?.addConnectListener(sendConnectInterface)

                // If hasPer ran before the binding, hasPer4Hot is 1 and the deferred scan starts
                // here. Setting it to 2 keeps hasPer from starting a second scan.
                if (hasPer4Hot == 1) {
                    sendService?.startScan()
                    hasPer4Hot = 2
                }
            }
        }

        // Clearing sendService makes onBackPressed fall back to a plain back and makes onDestroy
        // skip unbinding.
        override fun onServiceDisconnected(name: ComponentName?) {
            sendService?.sendCmdInterface = null
            sendService?.removeConnectListener(sendConnectInterface)
            sendService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_send)

        setToolbar(R.string.title_send_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()

        // The avatar is decoded on the IO dispatcher. A default avatar is set directly, while any
        // other image goes through ImageUtils.setImage sized to the view's current width and
        // height.
        lifecycleScope.launchWhenCreated {
            val icon = withContext(CoroutinesHelper.IO) {
                HeadIconH.getHead2Bitmap(applicationContext)
            }
            if (icon != null) {
                if (HeadIconH.isDefault(applicationContext)) {
                    findViewById<ImageView>(R.id.iv_hear_send_sm).setImageBitmap(icon)
                } else {
                    findViewById<ImageView>(R.id.iv_hear_send_sm).also {
                        ImageUtils.setImage(applicationContext, icon, it, it.width, it.height, true)
                    }
                }
            }
        }

        // serverInfo is empty at this point, so this hides every user row and slot.
        updateUserViewVisibility()

        findViewById<Button>(R.id.btn_scan_qr_sm).setOnClickListener {
            QrHelper.openScanActivity(this)
        }
        // Starting the service before binding lets it keep running after this activity unbinds,
        // until stopIt is called.
        startService(Intent(this, SendService::class.java))
        bindService(Intent(this, SendService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        logV("SendScanActivity onCreate")
    }

    var sendCmdInterface = object : SendCmdInterface() {
        override fun startConnect() {
            SendVerifyActivity.openIt(this@SendScanActivity)
            finish()
        }

        override fun devInfo(info: Pair<BtInfo, IpInfo>) {
            logV("SendScan devInfo \t ${info.first.user.name}")
            // With five entries in line, this accepts a device only while serverInfo holds at most
            // three. At size 3 the test is 4 < 5 and passes; at size 4 it is 5 < 5 and the device
            // is dropped.
            if (serverInfo.size +1 < line.size) {
                // The search starts at the current size and walks down to a free slot. For
                // example, with slots 0 and 2 taken after slot 1 was removed, the size is 2, slot
                // 2 is taken and slot 1 is chosen.
                var ins = serverInfo.size
                while (serverInfo.containsKey(ins)) {
                    ins--
                }
                if (ins < 0) {
                    return
                }

                serverInfo[ins] = info
                updateUserViewVisibility()

                // serverInfo is read at click time, so clicking a slot whose device has since
                // disconnected does nothing.
                val itemClick = View.OnClickListener {
                    serverInfo[ins]?.also {
                        val nowTime = System.currentTimeMillis()
                        // A device with no recorded time defaults to 301 ms ago, so its first
                        // click passes. Later clicks on the same BtInfo within 300 ms are ignored.
                        if (nowTime - (lastSendTime[it.first] ?: (System.currentTimeMillis() - 301)) > 300) {

                            // When buildQ() is true and Wi-Fi is off, a dialog offers the Wi-Fi
                            // settings and no connection is tried. No click time is recorded in
                            // that case.
                            if (buildQ()) {
                                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                                if (!wifiManager.isWifiEnabled) {
                                    HintDialog.showHintDialog(this@SendScanActivity, getString(R.string.wifi_state),
                                        getString(R.string.open_wifi_setting_sm), getString(R.string.ok_s_m), getString(R.string.cancel_sm),
                                        { _, _ ->
                                            this@SendScanActivity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                        })
                                    return@OnClickListener
                                }
                            }

                            // The time is recorded only after a connection attempt, so the
                            // debounce covers real attempts only.
                            sendService?.tryConnect(it.second, it.first)
                            lastSendTime[it.first] = System.currentTimeMillis()
                        }
                    }
                }

                val user = info.first.user
                findViewById<TextView>(tvName[ins])?.setOnClickListener(itemClick)
                findViewById<ImageView>(ivHear[ins])?.setOnClickListener(itemClick)
                findViewById<TextView>(tvName[ins])?.text = user.name

                // user.icon is first looked up as a key of DEFAULT_AVATAR; otherwise it is treated
                // as a file path. If decoding fails, the slot keeps its previous image.
                lifecycleScope.launchWhenCreated {
                    val defName = HeadIconH.DEFAULT_AVATAR[user.icon]
                    if (defName != null) {
                        findViewById<ImageView>(ivHear[ins])?.setImageResource(defName)
                    } else {
                        val icon = withContext(CoroutinesHelper.IO) {
                            try {
                                BitmapFactory.decodeFile(user.icon)
                            } catch (ee:Exception) {
                                ee.printStackTrace()
                                null
                            }
                        }
                        if (icon != null) {
                            findViewById<ImageView>(ivHear[ins])?.setImageBitmap(icon)
                        }
                    }
                }
            }
        }

        // Only the first slot whose MAC matches is removed, and an unknown MAC changes nothing.
        // The device's lastSendTime entry stays in place.
        override fun disConnect(mac: String) {
            serverInfo.entries.find {
                it.value.first.mac == mac
            }?.also {
                if (serverInfo.remove(it.key) != null) {
                    updateUserViewVisibility()
                }
            }
        }
    }

    var sendConnectInterface = object : SendConnectInterface {
        override fun connect() {
            logV("SendScanActivity connect")
            TransferActivity.openTransfer4Send(this@SendScanActivity)
            finish()
        }

        // Both buttons stop the service and then call onBackPressed. While sendService is still
        // set, that shows the leave confirmation dialog.
        override fun errorConnect() {
            logV("SendScan errorConnect")
            AlertDialog.Builder(this@SendScanActivity)
                    .setMessage(getString(R.string.time_out_again_sm))
                    .setPositiveButton(R.string.ok_s_m) { di: DialogInterface?, int: Int ->
                        sendService?.stopIt()
                        onBackPressed()
                        di?.dismiss()
                    }
                    .setNegativeButton(R.string.exit_sm) { di: DialogInterface?, int: Int ->
                        sendService?.stopIt()
                        onBackPressed()
                        di?.dismiss()
                    }.show()
        }
    }

    /**
     * 点击用户设备 时间间隔 少于 300毫秒 无效
     */
    val lastSendTime = HashMap<BtInfo, Long>()

    /**
     *  服务器 - 用户访问IP信息
     */
    val serverInfo = HashMap<Int, Pair<BtInfo, IpInfo>>()

    /**
     * The row containers in line are always hidden by updateUserViewVisibility. The list's size
     * caps how many devices devInfo accepts.
     */
    val line = mutableListOf(R.id.lv_line_user_1_sm, R.id.lv_line_user_2_sm, R.id.lv_line_user_3_sm,
        R.id.lv_line_user_4_sm, R.id.lv_line_user_5_sm)
    /**
     * A position in ivHear or tvName is the key under which serverInfo stores that slot's device,
     * and the same holds for tvName below.
     */
    val ivHear = mutableListOf(R.id.iv_hear_user_1_sm, R.id.iv_hear_user_2_sm, R.id.iv_hear_user_3_sm,
        R.id.iv_hear_user_4_sm, R.id.iv_hear_user_5_sm)
    val tvName = mutableListOf(R.id.tv_name_user_1_sm, R.id.tv_name_user_2_sm, R.id.tv_name_user_3_sm,
        R.id.tv_name_user_4_sm, R.id.tv_name_user_5_sm)

    /**
     * Rebuilds visibility from serverInfo alone, so it must run after every insert or removal. A
     * slot is shown exactly when its index is a key.
     */
    private fun updateUserViewVisibility() {
        for (i in line) {
            findViewById<View>(i).visibility = View.GONE
        }

        for (i in ivHear.indices) {
            findViewById<View>(ivHear[i]).visibility = if (serverInfo.containsKey(i))  View.VISIBLE else View.GONE
        }

        for (i in tvName.indices) {
            findViewById<View>(tvName[i]).visibility = if (serverInfo.containsKey(i))  View.VISIBLE else View.GONE
        }
    }

    /**
     * Called once scanning is permitted. Without a bound service it only records state 1 so that
     * onServiceConnected starts the scan. Otherwise it starts the scan unless state 2 shows it
     * already began.
     */
    override fun hasPer() {
        logV("SendScanActivity hasPer hasPer4Hot = $hasPer4Hot")
        if (sendService == null) {
            hasPer4Hot = 1
        } else {
            if (hasPer4Hot < 2) {
                sendService!!.startScan()
                hasPer4Hot = 2
            }
        }
    }

    /**
     * Every activity result passes through QrHelper. An empty code shows an error toast, and a
     * code that fails to parse as IpInfo is dropped after printing the stack trace.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val qrCode = QrHelper.onActivityResult(requestCode, resultCode, data)
        logV("SendScan onActivityResult:$qrCode")
        if (qrCode.isNotEmpty()) {
            val ipInfo = try {
                CommandDataHelper.dealJsonIpInfo(qrCode)
            } catch (ee:Exception) {
                ee.printStackTrace()
                null
            }
            if (ipInfo != null) {
                // A QR connection carries no BtInfo, so null is passed and no click debounce
                // applies.
                sendService?.tryConnect(ipInfo, null)
            }
        } else {
            val fenvaroError = getString(R.string.fenvaro_error)
            showToast(this, fenvaroError)
        }
    }

    /**
     * The ripple animation runs only while the activity is in the foreground, paired with start in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        findViewById<RippleViewSm>(R.id.rol_s_e_sm).stop()
    }

    override fun onResume() {
        super.onResume()
        findViewById<RippleViewSm>(R.id.rol_s_e_sm).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * While the service is bound, leaving needs confirmation, and only the positive button stops
     * the service before going back. Without a bound service the screen closes at once.
     */
    override fun onBackPressed() {
        if (sendService == null) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this)
                    .setMessage(R.string.hint_scan_break_fm)
                    .setPositiveButton(R.string.ok_s_m) { di: DialogInterface?, int: Int ->
                        sendService?.stopIt()
                        super.onBackPressed()
                        di?.dismiss()
                    }
                    .setNegativeButton(R.string.cancel_sm) { di: DialogInterface?, int: Int -> di?.dismiss() }
                    .show()
        }

    }

    /**
     * Callbacks are detached and the binding is released only if the service is still connected.
     * The started service itself is not stopped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        sendService?.also {
            it.sendCmdInterface = null
            it.removeConnectListener(sendConnectInterface)
            unbindService(serviceConnection)
        }
    }
}
