/*
 * Loads an interstitial ad through three tiers of ad unit ids: high, then common, then low. It
 * moves on when a tier's id is empty or when the subclass's loadAd reports failure through
 * onAdUnitId. The low tier ends the chain by clearing loading and passing the failure to the
 * callback. loadHighQualityAds is the entry point and sets loading without checking it, so calling
 * it again during a chain starts a second chain alongside the first. Configuration queries use the
 * Application's AdsAppConfig when present and fixed defaults otherwise.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import callback.AdCallback
import callback.AdsAppConfig

abstract class AbsInterstitialAdsRule : InterstitialAdsRule {

    @JvmField
    val tag: String = AbsInterstitialAdsRule::class.java.simpleName
    /**
     * Set when a chain starts and cleared in this class only after the low tier fails.
     */
    var loading = false

    abstract fun getHighAdUnitId(
        context: Context,
        source: Int,
    ): String

    abstract fun getCommonAdUnitId(
        context: Context,
        source: Int,
    ): String

    abstract fun getLowAdUnitId(
        context: Context,
        source: Int,
    ): String

    override fun isAdsEnabled(application: Application) =
        if (application is AdsAppConfig) application.isAdsEnabled() else true

    /**
     * Reports the config's isReadyToLoad, and false without AdsAppConfig.
     */
    override fun isAdsLoaded(application: Application) =
        if (application is AdsAppConfig) application.isReadyToLoad() else false

    override fun isAdsAllowed(application: Application) =
        if (application is AdsAppConfig) application.isAdsAllowed() else false

    override fun getAdsKey(application: Application, source: Int, type: Int): String =
        if (application is AdsAppConfig) {
            application.getAdsKey(source, type)
        } else ""

    override fun isLoading() = loading

    fun isApplicationEnabled(context: Context) =
        context.applicationContext.let {
            if (it is Application) isAdsAllowed(it) else false
        }

    open fun getTag() = tag

    fun loadCommonQualityAds(
        context: Context,
        source: Int,
        callback: AdCallback<Unit>?,
    ) {
        val adsUnitId = getCommonAdUnitId(context, source)
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context))
                getTag()
            loadLowQualityAds(context, source, callback)
        } else {
            loadAd(context, adsUnitId, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                loadLowQualityAds(context, source, callback)
            }
        }
    }

    fun loadHighQualityAds(
        context: Context,
        source: Int,
        callback: AdCallback<Unit>?,
    ) {
        loading = true
        val adsUnitId = getHighAdUnitId(context, source)
        // Example: if the high id is empty, the common id loads but fails, and the low id is
        // empty, the chain goes to common and then low, and ends with loading false and
        // onFailed("AdUnitId is empty").
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) getTag()
            loadCommonQualityAds(context, source, callback)
        } else {
            loadAd(context, adsUnitId, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                loadCommonQualityAds(context, source, callback)
            }
        }
    }

    fun loadLowQualityAds(
        context: Context,
        source: Int,
        callback: AdCallback<Unit>?,
    ) {
        val adsUnitId = getLowAdUnitId(context, source)
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) getTag()
            loading = false
            callback?.onFailed("AdUnitId is empty")
        } else {
            loadAd(context, adsUnitId, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                loading = false
                callback?.onFailed(it)
            }
        }
    }

    /**
     * Implementations call onAdUnitId with a message on failure; the high and common tiers ignore
     * the message and try the next tier, while the low tier hands it to callback.onFailed.
     */
    abstract fun loadAd(
        context: Context,
        adsUnitId: String,
        callback: AdCallback<Unit>?,
        onAdUnitId: (String) -> Unit,
    )
}
