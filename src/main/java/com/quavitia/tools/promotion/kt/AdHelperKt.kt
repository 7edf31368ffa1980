/*
 * Extension helpers that let views and activities create banner, native and interstitial ads.
 * View-based banner calls reach the host activity's AdHelperScope, which is looked up in one
 * shared map and created and registered on first use. Native ads and interstitials go straight to
 * the AdHelper singleton instead. The banner helpers return null when the receiver is not a
 * ViewGroup or its context is not an AppCompatActivity.
 */
package com.quavitia.tools.promotion.kt

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import net.fenvaro.android.xmlparser.OnBannerAdsCallBack
import net.fenvaro.android.xmlparser.OnNativeAdsCallBack
import net.fenvaro.android.xmlparser.ads.AdHelper

// one map shared by all activities
internal val AppCompatActivity.scopeMapOf: HashMap<AppCompatActivity, AdHelperScope> by lazy {
    HashMap<AppCompatActivity, AdHelperScope>()
}


/**
 * The as? cast yields null for any context that is not itself an AppCompatActivity, such as a
 * wrapper around one, so no scope is reached.
 */
val ViewGroup.adHelper: AdHelperScope? get() = (context as? AppCompatActivity)?.adHelper

val AppCompatActivity.adHelper: AdHelperScope
    get() = scopeMapOf[this] ?: AdHelperScope(this).also {
        it.register()
        scopeMapOf[this] = it
    }

fun View.createAdaptiveBanner(
    isRefresh: Boolean = false,
    back: OnBannerAdsCallBack? = null
): AdView? = if (this is ViewGroup) this.adHelper?.createBanner(this, isRefresh, false, back) else null

fun View.createLargeBanner(
    isRefresh: Boolean = false,
    back: OnBannerAdsCallBack? = null
): AdView? = if (this is ViewGroup) this.adHelper?.createBanner(this, isRefresh, true, back) else null

fun View.createBannerWithApplication(
    back: OnBannerAdsCallBack? = null
): AdView? = if (this is ViewGroup) this.adHelper?.createBannerWithApplication(this, back) else null

/** Form called inside an activity with the container as argument. */
fun AppCompatActivity.createBannerWithApplication(
    vg: ViewGroup,
    back: OnBannerAdsCallBack? = null
): AdView? = vg.createBannerWithApplication(back)


fun ViewGroup.createNativeAd(
    context: Context,
    navigationHeight: Int = 1,
    isRefresh: Boolean = false,
    back: OnNativeAdsCallBack? = null
) {
    // Goes straight to the singleton rather than through the activity's scope, so this call leaves
    // nothing in that scope's maps.
    AdHelper.getInstance().createNative(context, this, navigationHeight, isRefresh, back)
}


fun showInterstitialAd(activity: Activity, action: () -> Unit) {
    // A false result means no ad was shown, so action runs at once; otherwise action is handed
    // over only as the callback.
    if (!AdHelper.getInstance().showInterstitialAd(activity, { action() })) {
        action()
    }
}

/** Form called with the activity as receiver. */
@JvmName("showInterstitialAdOn")
fun Activity.showInterstitialAd(action: () -> Unit) = showInterstitialAd(this, action)
