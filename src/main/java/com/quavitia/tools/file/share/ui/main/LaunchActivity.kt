package com.quavitia.tools.file.share.ui.main

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.util.log.logV
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.ads.AdHelper

open class LaunchActivity : AbstractLaunchActivity() {

    var wtf: String
        get() = lastLifecycleEvent
        set(value) {
            lastLifecycleEvent = value
        }

    private var lastLifecycleEvent = ""

    public override fun initParams() {
        mLightStatusBar = true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs keys 4318 to 4342 inclusive.
        repeat(25) {
            logV("GmsAds ${it + 4318} id = ${AbstractApplication.get(it + 4318)}")
        }
        // Suspends until the lifecycle reaches CREATED, after onCreate returns, so it logs
        // "onCreate".
        lifecycleScope.launchWhenCreated {
            logV(wtf)
        }
        // Likewise waits for RESUMED, which follows onResume, so it logs "onResume".
        lifecycleScope.launchWhenResumed {
            logV(wtf)
        }
        noShowAd()
        lastLifecycleEvent = "onCreate"
    }

    override fun onResume() {
        super.onResume()
        lastLifecycleEvent = "onResume"
    }

    val isEnterWithoutAds: Boolean
        get() = false

    override fun getActivityClass(): Class<MainActivity> {
        return MainActivity::class.java
    }

    fun getPermissions(): Array<String> {
        return arrayOf()
    }

}

/**
 * Suppresses the next ad by editing AdHelper's private mCount through reflection. When mCount is a
 * multiple of mAdShowInterval it becomes interval - 1, e.g. interval 3 and count 6 give 2. Any
 * failure, such as a missing field or an interval of 0, is caught and printed, so launch
 * continues.
 */
fun noShowAd() {
    try {
        val clazz = AdHelper::class.java
        val mAdHelper = clazz.getMethod("getInstance").invoke(null)

        val mAdShowIntervalField = AdHelper::class.java.getDeclaredField("mAdShowInterval")
        mAdShowIntervalField.isAccessible = true
        val mAdShowInterval = mAdShowIntervalField.getInt(mAdHelper)

        val mCountField = AdHelper::class.java.getDeclaredField("mCount")
        mCountField.isAccessible = true
        val mCount = mCountField.getInt(mAdHelper)
        // Set the counter just below the interval so the next ad slot is skipped
        if (mCount % mAdShowInterval == 0) {
            val mCountField2 = AdHelper::class.java.getDeclaredField("mCount")
            mCountField2.isAccessible = true
            mCountField2.setInt(mAdHelper, mAdShowInterval - 1)
        }
        val mCountField2 = AdHelper::class.java.getDeclaredField("mCount")
        mCountField2.isAccessible = true
        // Debug text is built but not logged
        "noShowAd() " + mCountField2.getInt(mAdHelper)
        "noShowAd() " + mAdShowInterval
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
