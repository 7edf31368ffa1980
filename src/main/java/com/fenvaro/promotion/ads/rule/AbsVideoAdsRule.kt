/*
 * Loads a video ad through the same high, common and low fallback of ad unit keys, guarded by a
 * loading flag so that only one chain started from the high tier runs at a time.
 * loadHighQualityAds sets the flag and starts the chain. An empty key or a failure from loadAd
 * moves to the next tier, and the low tier clears the flag before reporting failure to the
 * listener. isBusy exposes the flag.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import ads.AdsAppConfig
import ads.VideoAdListener

abstract class AbsVideoAdsRule : VideoAdsRule {

    open val tag: String = AbsVideoAdsRule::class.java.simpleName

    /**
     * In this class the flag is set only by loadHighQualityAds and cleared only on the low tier's
     * two failure paths.
     */
    var loading: Boolean = false

    abstract fun getCommonAdsKey(context: Context, source: Int): String
    abstract fun getHighAdsKey(context: Context, source: Int): String
    abstract fun getLowAdsKey(context: Context, source: Int): String

    fun canLoadAds(context: Context): Boolean {
        return (context.applicationContext as? Application)?.let { isAdsEnabled(it) } == true
    }

    /**
     * This method is public and neither checks nor sets loading, so calling it directly starts a
     * chain at the common tier outside the busy guard.
     */
    fun loadCommonQualityAds(context: Context, promotionCode: Int, listener: VideoAdListener?) {
        val adsKey = getCommonAdsKey(context, promotionCode)
        if (TextUtils.isEmpty(adsKey)) {
            if (canLoadAds(context)) {
                tag
            }
            loadLowQualityAds(context, promotionCode, listener)
            return
        }
        loadAd(context, adsKey, listener) {
            if (canLoadAds(context)) {
                tag
                tag
            }
            loadLowQualityAds(context, promotionCode, listener)
        }
    }

    fun loadHighQualityAds(context: Context, promotionCode: Int, listener: VideoAdListener?) {
        // A second call while a chain is running returns silently, with no listener callback.
        if (loading) return
        loading = true
        val adsKey = getHighAdsKey(context, promotionCode)
        if (TextUtils.isEmpty(adsKey)) {
            if (canLoadAds(context)) {
                tag
            }
            loadCommonQualityAds(context, promotionCode, listener)
            return
        }
        loadAd(context, adsKey, listener) {
            if (canLoadAds(context)) {
                tag
                tag
            }
            loadCommonQualityAds(context, promotionCode, listener)
        }
    }

    fun loadLowQualityAds(context: Context, promotionCode: Int, listener: VideoAdListener?) {
        val adsKey = getLowAdsKey(context, promotionCode)
        if (TextUtils.isEmpty(adsKey)) {
            // The flag is cleared before notifying the listener, so a new load started from inside
            // onAdFailedToLoad is not rejected as busy.
            loading = false
            if (canLoadAds(context)) {
                tag
            }
            listener?.onAdFailedToLoad("AdUnitId is empty")
            return
        }
        loadAd(context, adsKey, listener) {
            // The same ordering applies on a load failure: clear the flag first, then forward the
            // message.
            loading = false
            if (canLoadAds(context)) {
                tag
                tag
            }
            listener?.onAdFailedToLoad(it)
        }
    }

    /**
     * Implementations must invoke onAdFailedToLoad on failure so the chain advances. Its message
     * is what the low tier forwards to the listener.
     */
    abstract fun loadAd(
        context: Context,
        adsKey: String,
        listener: VideoAdListener?,
        onAdFailedToLoad: (String) -> Unit
    )

    /**
     * Permits ads by default for an application that is not an AdsAppConfig, unlike the ready and
     * enabled checks, which default to false.
     */
    override fun isAdsPermitted(application: Application): Boolean {
        return if (application is AdsAppConfig) application.allowAds() else true
    }

    override fun isAdsReady(application: Application): Boolean {
        return if (application is AdsAppConfig) application.adsReady() else false
    }

    override fun isAdsEnabled(application: Application): Boolean {
        return if (application is AdsAppConfig) application.adsEnabled() else false
    }

    override fun resolveAdsKey(application: Application, source: Int, type: Int): String {
        return if (application is AdsAppConfig) application.getAdsKey(source, type) else ""
    }

    /**
     * Returns true from the start of loadHighQualityAds until a low-tier failure resets loading.
     */
    override fun isBusy(): Boolean = loading
}
