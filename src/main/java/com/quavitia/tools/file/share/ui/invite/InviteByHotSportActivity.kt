/*
 * Binds to InviteByHotSportService, asks it to bring up a hotspot, and shows the hotspot name, its
 * password, an http link and a QR code of that link once the service reports it is ready. onCreate
 * inflates the layout, shows a progress bar and binds. onServiceConnected installs the
 * onHotspotReady callback, which fills the views, and then calls testOpen. onDestroy unbinds, and
 * isBind keeps binding and unbinding paired.
 */
package com.quavitia.tools.file.share.ui.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.requestLocation
import com.quavitia.tools.file.share.helper.showToast
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.qr.QrHelper
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.promotion.kt.createBannerWithApplication

class InviteByHotSportActivity : BaseManageActivity() {

    var inviteService: InviteByHotSportService? = null
    /**
     * Set as soon as bindService is called, whatever it returns, so that onDestroy unbinds once at
     * most.
     */
    var isBind = false

    companion object {
        /**
         * True if either the GPS or the network location provider is enabled.
         */
        fun isOpen(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return gps || network
        }

        fun startActivity(context: FragmentActivity) {
            // The activity is started only from requestLocation's success callback.
            context.requestLocation({
                context.startActivity(Intent(context, InviteByHotSportActivity::class.java))
            })
        }

    }

    private val sConn = object : ServiceConnection{
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if(binder is InviteByHotSportService.InviteByHotSportBinder){
                inviteService = binder.getService()
                // The handler is installed before testOpen is called, so a report made during that
                // call already has a handler to reach.
                inviteService?.onHotspotReady = { ip, port, ssid, pwd ->
                    if(ssid == null || pwd == null){
                        showToast(this@InviteByHotSportActivity,"Unable to open hotsport.")
                    }
                    findViewById<ImageView>(R.id.iv_copy_ip_sm).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.pb_wait_hot_create).visibility = View.GONE
                    findViewById<TextView>(R.id.tvHotSpot).text = ssid
                    findViewById<TextView>(R.id.tvHotSpotPwd).text = pwd
                    showApkLink("http://$ip:$port")
                    logV( "http://$ip:$port")
                }
                inviteService?.testOpen()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the callback stops the service from writing to this activity's views after
            // the disconnect.
            inviteService?.onHotspotReady = null
            inviteService = null
        }

    }

    private fun bindInviteService() {
        if (!isBind) {
            val previousStateIntent = Intent(this, InviteByHotSportService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(previousStateIntent, sConn, Context.BIND_AUTO_CREATE)
            isBind = true
        }
    }


    fun showApkLink(h: String) {
        findViewById<TextView>(R.id.tvApkLink).text = h
        // The link text is set at once. The QR bitmap is built in a lifecycle coroutine, which is
        // cancelled when the activity is destroyed.
        lifecycleScope.launchWhenCreated {
            val bitmapQR: ImageView = findViewById(R.id.ivQrCode)
            val bitmap = QrHelper.getQrCodeBitmap(applicationContext, h)
            bitmapQR.setImageBitmap(bitmap)
        }

    }

    private fun setupToolbar() {
        setToolbar(R.string.share_via_hotspot_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
    }

    //复制
    private fun copyApkLink(view: View?) {
        // Returns without copying if the link view or its text is null.
        val text = findViewById<TextView>(R.id.tvApkLink)?.text?.toString() ?: return
        val clip: ClipData = ClipData.newPlainText("Hot address", text) ?: return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(this, R.string.clip_board_success_sm, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()

        setContentView(R.layout.activity_receive_by_hot_sport)
        // Stays visible until onHotspotReady hides it.
        findViewById<ProgressBar>(R.id.pb_wait_hot_create).visibility = View.VISIBLE

        createBannerWithApplication(findViewById<FrameLayout>(R.id.hot_sport_ad_t_c_sm))

        findViewById<ImageView>(R.id.iv_copy_ip_sm).setOnClickListener {
            copyApkLink(it)
        }
        setupToolbar()
        // Binding comes last, after the layout exists, because the ready callback looks up views
        // in it.
        bindInviteService()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_switch_tl_sm, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding only when bound avoids the exception unbindService throws for a connection
        // that is not registered.
        if(isBind){
            unbindService(sConn)
            isBind = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home arrow acts as a back press.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
