/*
 * Hosts one FTPFragment above a banner ad container. Each resume shows the fragment only while the
 * fragment manager holds none. If storage access is already granted, it shows the fragment at
 * once. Otherwise it passes the show step to requestStorage as a callback. The lazy fragment
 * property means every show reuses one instance.
 */
package com.quavitia.tools.file.share.ui.ftp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.promotion.kt.createBannerWithApplication

class FtpActivity : BaseManageActivity() {

    /**
     * Created on first use, so every showFtpFragment call puts the same instance into the
     * container.
     */
    private val ftpFragment by lazy {
        FTPFragment()
    }

    private fun showFtpFragment() {
        // commitAllowingStateLoss does not throw if it runs after the activity state is saved, for
        // example from the storage callback. In that case the change may be lost on restore, and
        // the empty-manager check in onResume shows the fragment again.
        supportFragmentManager.beginTransaction().replace(
            R.id.fl_ftp_c_s,
            ftpFragment
        ).commitAllowingStateLoss()
    }

    companion object {
        fun startFtpActivity(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, FtpActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.activity_ftp)
        val ftpAdContainer = findViewById<FrameLayout>(R.id.ftp_ad_t_c_sm)
        createBannerWithApplication(ftpAdContainer)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_switch_tl_sm, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Without this guard, returning to the screen would replace the fragment again.
        if (supportFragmentManager.fragments.isEmpty()) {
            if (hasStorage()) {
                showFtpFragment()
            } else {
                requestStorage {
                    showFtpFragment()
                }
            }
        }
    }

}
