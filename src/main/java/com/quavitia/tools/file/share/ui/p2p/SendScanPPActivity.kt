/*
 * Runs the sending side of a Wi-Fi peer discovery screen: it starts and binds SendWlanService,
 * attaches one lazily built WlanInterface listener, and shows each discovered peer in one of five
 * avatar-and-name slots tracked in slotDevices. Wi-Fi and connectivity broadcasts, a
 * once-per-second timeout loop and the retry button all lead into setScanState, which switches
 * between the searching views and the no-device views and starts or cancels the service scan only
 * when the state actually changes. Choosing a peer by tapping a slot or scanning a QR code hands
 * it to SendWaitPPActivity, drops the listener and binding, and finishes. Leaving by back asks for
 * confirmation first, then destroys and stops the service.
 */
package com.quavitia.tools.file.share.ui.p2p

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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.scan.P2PInfo
import com.quavitia.tools.file.share.dialog.SendPermissionDialog
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.getSpString
import com.quavitia.tools.file.share.helper.goToSystemLocationSetting
import com.quavitia.tools.file.share.helper.hasLocation
import com.quavitia.tools.file.share.helper.requestLocation
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.helper.systemLocationServiceIsOpen
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.service.wlan.WlanInterface
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.ui.invite.InviteActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.RippleViewSm
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Depends on WlanPermissionActivity for isHasPer, request, requestLocation and the toolbar helpers
 * used below.
 */
class SendScanPPActivity : WlanPermissionActivity() {

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so null means not
     * bound; it decides whether back needs confirmation and whether the QR button does anything.
     */
    var sendService: SendWlanService? = null
    /**
     * Built once in onCreate and nulled after each unbind, so the four teardown paths that check
     * it unbind at most once between them.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * True while the no-device views are showing; setScanState compares against it so repeated
     * calls do not restart or cancel the scan again.
     */
    var isTimeState = false
    /**
     * Time of the last scan activity; watchTimeOut treats more than 10 seconds after it as a
     * timeout, and each scan restart or device list resets it.
     */
    var startTime = 0L


    /**
     * Lazy so that addConnectListener and every removeConnectListener receive the same instance.
     */
    val wlanInterface: WlanInterface by lazy {
        object : WlanInterface {
            var errorMac = "02:00:00:00:00:00"
            override fun connect() {
                super.connect()
                logV("SendScanPPActivity connect")
                // Once the service reports a connection, the transfer screen takes over and this
                // screen closes.
                TransferActivity.openTransfer4SendWlan(this@SendScanPPActivity)
                finish()
            }

            override fun connectSocket(info: P2PInfo) {
                super.connectSocket(info)
                connectingForSocket(info)
            }


            override fun disConnectDevice(mac: String) {
                super.disConnectDevice(mac)
                errorConnectForDevice(mac)
            }


            /**
             * Reconciles the reported peers with the slots: slots whose peer is gone are freed,
             * peers already shown are kept, and new ones fill free slots.
             */
            override fun deviceList(list: Collection<P2PInfo>) {
                super.deviceList(list)
                val devices = list.toMutableList()
                "SendScanPPActivity ${devices.size}".let {
                }

                // Any reported peer while Wi-Fi is on leaves the no-device state; an empty list
                // does not force it, which is left to the timeout.
                if (devices.isNotEmpty() && FTPServerService.isWifiEnabled()) {
                    setScanState(false)
                }
                //去除不需要的
                slotDevices.toList().forEach {
                    // Iterates a copy so entries can be removed from slotDevices inside the loop;
                    // a peer matches on both deviceAddress and instanceName, and a match is
                    // removed from devices so only unseen peers remain for the next step.
                    val it2 = devices.firstOrNull { cc ->
                        cc.deviceAddress == it.second.deviceAddress && cc.instanceName == it.second.instanceName
                    }
                    if (it2 != null) {
                        //已经存在，跳过
                        devices.remove(it2)
                    } else {
                        //这一个没有了，需要移除
                        slotDevices.remove(it.first)
                    }
                }
                // Receiving a list counts as activity, pushing the 10 second timeout back.
                startTime = System.currentTimeMillis()
                // Hides slots freed above before new peers are placed.
                updateSlotViews()
                //添加新的设备
                devices.take(5).forEach { info ->
                    logV("SendScanPPActivity $info")
                    // Skips a peer that containsValue finds already held in some slot, so a
                    // repeated report does not take a second slot.
                    if (!slotDevices.containsValue(info)) {
                        var slot = 0
                        // Picks the lowest free slot; with slots 0 and 2 taken it stops at 1, and
                        // with all five taken it reaches 5, which fails the check below so the
                        // peer is not shown.
                        while (slotDevices.containsKey(slot) && slot < nameViews.size) {
                            slot++
                        }
                        if (slot < nameViews.size) {
                            // Name and avatar share one listener, so tapping either selects this
                            // peer.
                            val onLister = View.OnClickListener {
                                tryConnectDevice(info)
                            }
                            slotDevices[slot] = info
                            findViewById<TextView>(nameViews[slot])?.setOnClickListener(onLister)
                            findViewById<ImageView>(headViews[slot])?.setOnClickListener(onLister)
                            findViewById<TextView>(nameViews[slot])?.text = info.userName
                            // A missing entry for userIcon leaves the avatar image as it was.
                            HeadIconH.DEFAULT_AVATAR[info.userIcon]?.let {
                                findViewById<ImageView>(headViews[slot])?.setImageResource(it)
                            }
                            //查看之前有没有的痕迹
                            val head = this@SendScanPPActivity.getSpString(info.userName, "")
                            // A non-empty stored string for this userName that names an existing
                            // file replaces the default avatar with that image.
                            if (head.isNotEmpty() && File(head).exists()) {
                                findViewById<ImageView>(headViews[slot]).let {
                                    ImageUtils.setImage(
                                        AbstractApplication.getApplication(),
                                        File(head), it, it.width, it.height, true,
                                        hasVersion = System.currentTimeMillis().toString()
                                    )
                                }
                            }

                            updateSlotViews()
                        }
                    }
                }
            }

            override fun onSelfDevice(info: P2PInfo) {
                super.onSelfDevice(info)
            }
        }
    }


    /**
     * Wi-Fi or connectivity changes re-run refreshUi, so switching Wi-Fi off empties the slots and
     * switching it on restarts the scan.
     */
    var wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            refreshUi()
        }

    }

    /**
     * Shown while scanning; noDeviceViews is the set shown instead once the scan has been stopped.
     */
    private val searchViews = listOf(
        R.id.rol_s_e_sm,
        R.id.tv_search,
        R.id.tv_ask
    )
    private val noDeviceViews = listOf(R.id.tv_no_device, R.id.btn_retry, R.id.tv_no_device_tv1, R.id.tv_no_device_tv2, R.id.view_position)

    /**
     * updateSlotViews hides all of these and never shows them.
     */
    val line = mutableListOf(
        R.id.lv_line_user_1_sm,
        R.id.lv_line_user_2_sm,
        R.id.lv_line_user_3_sm,
        R.id.lv_line_user_4_sm,
        R.id.lv_line_user_5_sm

    )
    /**
     * Index i in headViews and nameViews is slot i in slotDevices.
     */
    private val headViews = mutableListOf(
        R.id.iv_hear_user_1_sm,
        R.id.iv_hear_user_2_sm,
        R.id.iv_hear_user_3_sm,
        R.id.iv_hear_user_4_sm,
        R.id.iv_hear_user_5_sm
    )
    private val nameViews = mutableListOf(
        R.id.tv_name_user_1_sm,
        R.id.tv_name_user_2_sm,
        R.id.tv_name_user_3_sm,
        R.id.tv_name_user_4_sm,
        R.id.tv_name_user_5_sm
    )

    /**
     * Maps slot index 0 to 4 to the peer shown there; a missing key means the slot is free and
     * hidden.
     */
    private val slotDevices = HashMap<Int, P2PInfo>()


    private fun registerWifiReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(wifiReceiver, intentFilter)
    }


    /**
     * Derives slot visibility purely from slotDevices, so it must run after every change to that
     * map.
     */
    private fun updateSlotViews() {
        line.forEach {
            findViewById<View>(it).visibility = View.GONE
        }
        headViews.forEachIndexed { index, i ->
            findViewById<View>(i).visibility = if (slotDevices.containsKey(index)) View.VISIBLE else View.GONE
        }
        nameViews.forEachIndexed { index, i ->
            findViewById<View>(i).visibility = if (slotDevices.containsKey(index)) View.VISIBLE else View.GONE
        }
    }

    /**
     * With Wi-Fi on it resets the timer, calls registerDNNS and leaves the no-device state, asking
     * for location permission first if missing; with Wi-Fi off it empties every slot and shows the
     * no-device state.
     */
    private fun refreshUi() {

        "upDateUI FTPServerService.isWifiEnabled():${FTPServerService.isWifiEnabled()}".let {
        }

        if (FTPServerService.isWifiEnabled()) {
            if (hasLocation()) {
                startTime = System.currentTimeMillis()
                sendService?.registerDNNS()
                setScanState(false)
            } else {
                requestLocation({
                    startTime = System.currentTimeMillis()
                    sendService?.registerDNNS()
                    setScanState(false)
                })
            }
        } else {
            slotDevices.clear()
            updateSlotViews()
            setScanState(true)


        }


    }


    /**
     * Runs in lifecycleScope, so it ends with the activity. Example: startTime at 0 s and no
     * slots, the tick near 11 s calls setScanState(true) and the scan is cancelled; later ticks
     * repeat the call, which isTimeState turns into no-ops.
     */
    private fun watchTimeOut() {
        lifecycleScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                if (now - startTime > 10 * 1000L) {
                    //设置对应的状态
                    setScanState(slotDevices.isEmpty())
                }
                delay(1000)
            }
        }
    }


    /**
     * Only a transition touches views or the service: entering no-device cancels the scan, leaving
     * it starts the scan again.
     */
    private fun setScanState(noDevice: Boolean) {
        if (noDevice) {
            if (!isTimeState) {
                //停止扫描
                searchViews.forEach {
                    findViewById<View>(it).visibility = View.GONE
                }
                //未找到设备...
                noDeviceViews.forEach {
                    findViewById<View>(it).visibility = View.VISIBLE
                }
                sendService?.cancelScan()
            }
            isTimeState = true
        } else {
            if (isTimeState) {
                //开始扫描
                noDeviceViews.forEach {
                    findViewById<View>(it).visibility = View.GONE
                }
                //设备扫描中...
                searchViews.forEach {
                    findViewById<View>(it).visibility = View.VISIBLE
                }
                sendService?.startScan()
            }
            isTimeState = false
        }
    }


    /**
     * While bound, back only opens a confirmation; OK runs stopAndExit and Cancel just closes the
     * dialog.
     */
    override fun onBackPressed() {
        if (sendService == null) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this).setMessage(R.string.hint_scan_break_fm).setPositiveButton(R.string.ok_s_m) { dialog, which -> stopAndExit(dialog, which) }.setNegativeButton(R.string.cancel_sm) { dialog, which -> dismissDialog(dialog, which) }.show()
        }
    }

    /**
     * Removes the listener, destroys and unbinds the service, then stops it; any exception is
     * logged and the screen still exits.
     */
    private fun stopAndExit(dialog: DialogInterface?, which: Int) {
        try {
            //断开服务,unbindService
            sendService?.removeConnectListener(wlanInterface)
            sendService?.destroyIt()
            if (sendService != null && serviceConnection != null) {
                unbindService(serviceConnection!!)
                serviceConnection = null
            }
            stopService(Intent(this, SendWlanService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()
        dialog?.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {

            val qrCode = QrHelper.onActivityResult(requestCode, resultCode, data)
            logV("SendScanPPActivity onActivityResult qrCode = $qrCode")
            // No scan result (cancelled, or another request) is ignored; a QR code that does not
            // parse into a P2PInfo goes to the catch below, which shows the error.
            val info = with(P2PInfo) { qrCode.qrCodeToP2PInfo() } ?: if (qrCode.isEmpty()) return else throw IllegalArgumentException(qrCode)

            tryConnectDevice(info)
        } catch (e: Exception) {
            e.printStackTrace()
            val str = "二维码发生错误:${e.message}"
            showToast(str)
        }
    }

    /**
     * Ignored until the service is bound, so a scanned peer can always be handed on through
     * tryConnectDevice.
     */
    private fun openQrScan(view: View) {
        if (sendService != null) {
            QrHelper.openScanActivity(this)
        }
    }

    private fun openInvite(view: View) {

        InviteActivity.startActivity(this)
    }

    /**
     * Sets up views and the header avatar, registers the Wi-Fi receiver, starts and binds the
     * service, then shows empty slots and begins the timeout loop.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_send_scan_p_p)
        setToolbar(R.string.title_send_file_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()

        val banner = findViewById<FrameLayout>(R.id.send_p_p_ad_t_c_sm)
        banner.createBannerWithApplication()
        //显示头像
        lifecycleScope.launchWhenCreated {
            // The avatar bitmap is loaded off the main thread; a null result leaves the image view
            // unchanged.
            val bitmap = withContext(CoroutinesHelper.IO) {
                HeadIconH.getHead2Bitmap(applicationContext)
            } ?: return@launchWhenCreated
            if (HeadIconH.isDefault(applicationContext)) {
                findViewById<ImageView>(R.id.iv_hear_send_sm).setImageBitmap(bitmap)
            } else {
                findViewById<ImageView>(R.id.iv_hear_send_sm).let {
                    ImageUtils.setImage(
                        applicationContext,
                        bitmap, it, it.width, it.height, true
                    )
                }
            }
        }
        //监听wifi
        registerWifiReceiver()
        //监听二维码
        findViewById<Button>(R.id.btn_scan_qr_sm).setOnClickListener { view -> openQrScan(view) }
        //邀请
        findViewById<TextView>(R.id.tv_install_sl_sl).setOnClickListener { openInvite(it) }
        //启动服务
        try {
            // Started as well as bound, so unbinding in tryConnectDevice or onDestroy leaves it
            // running; only stopAndExit and destroySendService stop it.
            startService(Intent(this, SendWlanService::class.java))
        } catch (e: Exception) {
            "SendScanPPActivity startService 发生错误:${e.message}".let {
            }
            e.printStackTrace()
        }




        findViewById<Button>(R.id.btn_retry).setOnClickListener { retryScan(it) }
        if (serviceConnection == null) {
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // Binders of another type are ignored, leaving sendService null.
                    if (service is SendWlanService.SendWlanBinder) {
                        sendService = service.selfService
                        //注册对应的监听回调
                        sendService?.addConnectListener(wlanInterface)
                        // Without the permission check passing, create is deferred to the grant
                        // callback passed to request in onResume.
                        if (isHasPer()) {
                            sendService?.create()
                        }
                    }
                }
                override fun onServiceDisconnected(name: ComponentName?) {
                    logV("SendScanPPActivity onServiceDisconnected")
                    //避免退出不干净
                    sendService?.removeConnectListener(wlanInterface)
                    sendService = null
                }
            }
            bindService(Intent(this, SendWlanService::class.java), serviceConnection!!, Context.BIND_AUTO_CREATE)
        }
        // With slotDevices still empty at this point, every slot view starts hidden.
        updateSlotViews()
        startTime = System.currentTimeMillis()
        watchTimeOut()
    }

    /**
     * With Wi-Fi, location permission and the system location service all on, scanning restarts at
     * once; otherwise a dialog fixes the first missing one per press, in the order Wi-Fi, location
     * service, permission.
     */
    private fun retryScan(view: View) {
        if (FTPServerService.isWifiEnabled() && hasLocation() && systemLocationServiceIsOpen()) {
            //这里可以去直接扫描了,设置对应的文本
            startTime = System.currentTimeMillis()
            setScanState(false)
        } else {
            SendPermissionDialog.createDialog(this) {
                if (!FTPServerService.isWifiEnabled()) {
                    //未开启，需要请求
                    val wifiManager = this.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // From API 29 an app can no longer switch Wi-Fi itself, so the system
                    // connectivity panel is opened instead of setting isWifiEnabled.
                    if(Build.VERSION.SDK_INT>=29){
                        val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                        this.startActivity(panelIntent)
                    }else{
                        wifiManager.isWifiEnabled = true
                    }
                } else if (!systemLocationServiceIsOpen()) {
                    //未开启定位功能
                    goToSystemLocationSetting()
                } else if (!hasLocation()) {
                    //需要弹出系统权限框
                    requestLocation({
                        startTime = System.currentTimeMillis()
                        setScanState(false)
                    })
                }
            }.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on every return to the screen: restarts the ripple animation, resets the timeout, and
     * passes createSendService and destroySendService to request as its two outcomes.
     */
    override fun onResume() {
        super.onResume()
        findViewById<RippleViewSm>(R.id.rol_s_e_sm).start()
        startTime = System.currentTimeMillis()
        isSendScan = true
        request({
            createSendService()
        }, {
            destroySendService()
        })
    }


    /**
     * Same teardown as stopAndExit, but only stopService is guarded by try, and it exits through
     * super.onBackPressed without a confirmation dialog.
     */
    private fun destroySendService() {
        sendService?.removeConnectListener(wlanInterface)
        sendService?.destroyIt()
        if (sendService != null && serviceConnection != null) {
            unbindService(serviceConnection!!)
            serviceConnection = null
        }
        try {
            stopService(Intent(this, SendWlanService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()

    }

    /**
     * Stops the ripple animation that onResume starts, keeping the two paired.
     */
    override fun onPause() {
        super.onPause()
        findViewById<RippleViewSm>(R.id.rol_s_e_sm).stop()
    }

    /**
     * Does nothing while the service is not yet bound; onServiceConnected then calls create itself
     * if the permission check passes.
     */
    private fun createSendService() {
        sendService?.create()
    }


    /**
     * Opens the waiting screen for this peer, detaches the listener and unbinds without stopping
     * the service, so the started service keeps running after this screen finishes.
     */
    fun tryConnectDevice(p2PInfo: P2PInfo) {
        //跳转到别的界面进行连接
        SendWaitPPActivity.openIt(this@SendScanPPActivity, p2PInfo)
        sendService?.removeConnectListener(wlanInterface)
        if (sendService != null && serviceConnection != null) {
            unbindService(serviceConnection!!)
            serviceConnection = null
        }
        finish()

    }

    /**
     * Shows a toast naming the peer whose socket connection the service has reported.
     */
    fun connectingForSocket(p2PInfo: P2PInfo) {
        val hint = getString(R.string.hint_connect_socket_sm, p2PInfo.userName)
        showToast(hint)
    }

    /**
     * The toast text is the same for every device; mac does not change it.
     */
    fun errorConnectForDevice(mac: String) {
        val hint = getString(R.string.hint_connect_device_error_sm)
        showToast(hint)
    }

    /**
     * Only detaches and unbinds if still bound and never stops the service; unregistering the
     * receiver is guarded so a failure there is logged instead of thrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        logV("SendScanPPActivity onDestroy")
        if (sendService != null) {

            try {
                //断开服务
                sendService?.removeConnectListener(wlanInterface)
                //unbindService
                if (sendService != null && serviceConnection != null) {
                    unbindService(serviceConnection!!)
                    serviceConnection = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                "e:${e.message}"
            }
            logV("SendScanPPActivity onDestroy t")
        }
        try {
            //停止监听Wifi
            unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
