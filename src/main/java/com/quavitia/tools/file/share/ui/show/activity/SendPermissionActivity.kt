/*
 * Holds the send or receive flow until Wi-Fi and location are ready: each requirement missing
 * shows a button, and the next screen opens as soon as checkSendPermission passes. The companion
 * stores the send/receive choice in a shared static flag before launching, and openIfPermitted
 * reads that flag to choose which ShareG screen to open. The check runs on every onResume, on each
 * Wi-Fi, connectivity or location-mode broadcast, and from either button when its requirement is
 * already met. When the check fails, it refreshes the two indicator rows instead. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.quavitia.tools.file.share.ui.show.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.helper.checkSendPermission
import com.quavitia.tools.file.share.helper.goToSystemLocationSetting
import com.quavitia.tools.file.share.helper.hasLocation
import com.quavitia.tools.file.share.helper.systemLocationServiceIsOpen
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import net.fenvaro.android.xmlparser.utils.SystemUtils

class SendPermissionActivity : BaseManageActivity() {

    companion object {
        /**
         * Not sent as an Intent extra, so every instance shares it and it holds the value from the
         * latest startActivity call; a launch that skips startActivity reuses whatever value was
         * set before.
         */
        var mIsReceive = false
        fun startActivity(context: Context, isReceive: Boolean = false) {
            mIsReceive = isReceive
            context.startActivity(Intent(context, SendPermissionActivity::class.java))
        }
    }

    private lateinit var tvOpenWifi: TextView
    private lateinit var ivHaveWifi: View
    private lateinit var tvOpenLocation: TextView
    private lateinit var ivHaveLocation: View


    /**
     * Any of the three actions registered in onCreate re-runs the check, so turning Wi-Fi or
     * location on from system settings can advance the screen without a tap.
     */
    var wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            openIfPermitted()
        }
    }


    /**
     * Runs from onResume, the receiver and both buttons, so it can run several times; once
     * finish() has been called, later runs do nothing, so only one next screen is opened.
     */
    private fun openIfPermitted() {
        if (isFinishing) return
        val ok = checkSendPermission(this)
        if (ok) {
            // go next
            if (mIsReceive) {
                ShareG.openReceivePP(this)
            } else {
                ShareG.openSendPP(this)
            }
            finish()
        } else {
            refreshPermissionViews()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.activity_send_permission)
        setToolbar(R.string.title_permision, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        tvOpenWifi = findViewById(R.id.tv_open_wifi)
        tvOpenWifi.setOnClickListener {
            // With Wi-Fi off, the button opens the system Wi-Fi settings. With Wi-Fi already on, a
            // tap just re-runs the check, which either opens the next screen or refreshes the
            // views.
            if (!FTPServerService.isWifiEnabled()) {
                SystemUtils.notifyAppOpenAd(this)
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            } else {
                openIfPermitted()
            }
        }
        ivHaveWifi = findViewById(R.id.iv_have_wifi)


        // location
        tvOpenLocation = findViewById(R.id.tv_open_location)
        tvOpenLocation.setOnClickListener {
            // Checks in order. If the app lacks location permission, it opens this app's details
            // page, built from a package URI of packageName. Next, if the device-wide location
            // service is off, it opens the location settings. Only when both hold does it re-run
            // the check.
            if (!hasLocation(this)) {
                SystemUtils.notifyAppOpenAd(this)
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                this.startActivity(intent)
            } else if (!systemLocationServiceIsOpen(this)) {
                goToSystemLocationSetting(this)
            } else {
                openIfPermitted()
            }
        }
        ivHaveLocation = findViewById(R.id.iv_have_location)
        // Wi-Fi state, connectivity and location-mode changes together cover both requirements
        // shown on this screen.
        val intentFilter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        // A failed registration is only logged. The screen still updates through onResume and the
        // buttons.
        try {
            this.registerReceiver(wifiReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
            "发生错误:${e.message}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.unregisterReceiver(wifiReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home. Back is tried first, and if it
        // throws, the activity is simply finished.
        return if (item.itemId == android.R.id.home) {
            try {
                this.onBackPressed()
            } catch (e: Exception) {
                this.finish()
            }
            true
        } else super.onOptionsItemSelected(item)
    }


    /**
     * Coming back from the Wi-Fi or permission settings pages resumes this activity, so the check
     * here picks up changes made there.
     */
    override fun onResume() {
        super.onResume()
        openIfPermitted()
    }

    /**
     * Each requirement has a pair of views, of which exactly one is visible: the action text when
     * the requirement is missing, the done view when it is met. Location counts as met only when
     * both the app permission and the system location service are on.
     */
    private fun refreshPermissionViews() {
        val isEnableWifi = FTPServerService.isWifiEnabled()
        if (isEnableWifi) {
            tvOpenWifi.visibility = View.GONE
            ivHaveWifi.visibility = View.VISIBLE
        } else {
            ivHaveWifi.visibility = View.GONE
            tvOpenWifi.visibility = View.VISIBLE
        }
        if (!hasLocation(this)||!systemLocationServiceIsOpen(this)) {
            ivHaveLocation.visibility = View.GONE
            tvOpenLocation.visibility = View.VISIBLE
        } else {
            tvOpenLocation.visibility = View.GONE
            ivHaveLocation.visibility = View.VISIBLE
        }
    }
}
