/*
 * Runs the invite screen, which shows a QR code built from the receive_content string filled with
 * this package name and offers three ways to spread the app. These are sending the installed APK
 * over Bluetooth, opening the hotspot invite screen after an interstitial ad, and a plain text
 * share. A Bluetooth state receiver is registered in onStart and removed in onStop, and it toasts
 * each adapter state change. A native ad is placed into a container in onCreate, and that
 * container is emptied in onDestroy.
 */
package com.quavitia.tools.file.share.ui.invite

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.shareMsg
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.promotion.kt.createNativeAd
import com.quavitia.tools.promotion.kt.showInterstitialAd

class InviteActivity : BaseManageActivity() {
    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, InviteActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var adContainer: ViewGroup? = null

    /**
     * This field is non-null only while the receiver is registered, that is, between onStart and
     * onStop.
     */
    private var bluetoothReceiver: BluetoothStateReceiver? = null

    private fun showToastResource(@StringRes resourceId: Int) {
        showToast(this, resources.getString(resourceId))
    }

    private fun setupQrCode() {
        // The QR bitmap is built in a lifecycle-bound coroutine, so the work stops if the activity
        // is destroyed.
        lifecycleScope.launchWhenCreated {
            val ivQrCode = findViewById<ImageView>(R.id.ivQrCode)
            val qrContent = getString(R.string.receive_content, packageName)
            val qrCodeBitmap = QrHelper.getQrCodeBitmap(applicationContext, qrContent)
            ivQrCode.setImageBitmap(qrCodeBitmap)
        }
    }

    private fun setupToolbar() {
        setToolbar(R.string.invite_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
    }

    private fun shareApp() {
        val title = resources.getString(R.string.app_name_sm)
        val content = getString(R.string.receive_content, packageName)
        this@InviteActivity.shareMsg(title, content)
    }

    private fun onBluetoothClick() {
        shareBluetoothApk()
    }

    private fun onHotSportClick() {
        // The hotspot screen is started from the interstitial callback, so it opens only after the
        // ad step finishes.
        showInterstitialAd {
            InviteByHotSportActivity.startActivity(this)
        }
    }

    private fun bindClickListeners() {
        // One listener serves all three buttons and picks the action by view id; any other id does
        // nothing.
        val clickListener = View.OnClickListener { view: View? ->
            when (view?.id) {
                R.id.rlBlueToothButton -> onBluetoothClick()
                R.id.rlHotSportButton -> onHotSportClick()
                R.id.rlMoreShare -> shareApp()
            }
        }
        findViewById<RelativeLayout>(R.id.rlBlueToothButton).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.rlHotSportButton).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.rlMoreShare).setOnClickListener(clickListener)
    }

    private fun shareBluetoothApk() {
        lifecycleScope.launchWhenCreated {
            // The loader does its file check on the IO dispatcher and returns the APK Uri paired
            // with its length, or null.
            val shareMeApkPair = InviteApkLoader.loadShareMeApk(applicationContext)
            val apkUri = shareMeApkPair?.first
            if (apkUri != null) {
                val i = Intent(Intent.ACTION_SEND)
                i.type = "*/*"
                // The send intent is limited to the com.android.bluetooth package, so the chooser
                // offers only that target.
                i.setPackage("com.android.bluetooth")
                i.putExtra(Intent.EXTRA_STREAM, apkUri)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chooser = Intent.createChooser(i, "Share app")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(chooser)
            } else {
                // The loader returns null when publicSourceDir is null or the file at that path
                // does not exist.
                showToast(this@InviteActivity, "Share error.")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.activity_receive)
        adContainer = findViewById(R.id.invite_ad_t_c_sm)
        // The ad is attached only when the container view is present in the layout.
        adContainer?.apply {
            createNativeAd(this@InviteActivity)
        }
        setupToolbar()
        setupQrCode()
        bindClickListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_switch_tl_sm, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adContainer?.apply {
            removeAllViews()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes back through onBackPressed, and finish is the fallback if that call throws.
        if (item.itemId == android.R.id.home) {
            try {
                onBackPressed()
            } catch (e: Exception) {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // The null check keeps the receiver from being registered twice if onStart runs again
        // without an onStop in between.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = BluetoothStateReceiver()
            val filter: IntentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(bluetoothReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        if (bluetoothReceiver != null) {
            // Unregistering here keeps the registration matched to onStart, so the receiver stops
            // firing once the screen is not visible.
            unregisterReceiver(bluetoothReceiver)
            bluetoothReceiver = null
        }
    }

    /**
     * The class is inner so that onReceive can call the activity's showToastResource.
     */
    inner class BluetoothStateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, which matches none of the four states, so no
                    // toast is shown.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_ON -> {
                            showToastResource(R.string.blue_tooth_on)
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            showToastResource(R.string.blue_tooth_off)
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            showToastResource(R.string.blue_tooth_turning_on)
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            showToastResource(R.string.blue_tooth_turning_off)
                        }
                    }
                }
                else -> {}
            }
        }

    }

}
