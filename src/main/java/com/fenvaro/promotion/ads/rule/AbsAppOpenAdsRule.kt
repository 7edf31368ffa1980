/*
 * Loads an app-open ad through three tiers of ad unit ids: high, then common, then low. It moves
 * to the next tier when a tier's id is empty or when the subclass's loadAd reports failure through
 * its onAdUnitId lambda. Only the low tier ends the chain; it clears loading and reports the
 * failure to the callback. loadHighQualityAds is the entry point: it sets loading and returns
 * early while a chain is still marked as running. Configuration queries go to the Application when
 * it implements AdsAppConfig and fall back to fixed defaults otherwise.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import callback.AdCallback
import callback.AdsAppConfig

abstract class AbsAppOpenAdsRule : AppOpenAdsRule {

    @JvmField
    val tag: String = AbsAppOpenAdsRule::class.java.simpleName
    /**
     * Set in loadHighQualityAds and cleared in this class only when the low tier fails; if it is
     * still true after a success, every later loadHighQualityAds call returns at once.
     */
    var loading = false
    /**
     * Only read through isShowing here; nothing in this class changes it.
     */
    var showing = false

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

    /**
     * Without AdsAppConfig, ads count as enabled but not ready or allowed, and getAdsKey returns
     * an empty string.
     */
    override fun isAdsEnabled(application: Application) =
        if (application is AdsAppConfig) application.isAdsEnabled() else true

    override fun isReadyToLoad(application: Application) =
        if (application is AdsAppConfig) application.isReadyToLoad() else false

    override fun isAdsAllowed(application: Application) =
        if (application is AdsAppConfig) application.isAdsAllowed() else false

    override fun getAdsKey(application: Application, source: Int, type: Int): String =
        if (application is AdsAppConfig) {
            application.getAdsKey(source, type)
        } else ""

    override fun isLoading() = loading
    override fun isShowing() = showing

    override fun clear() = Unit

    fun isApplicationEnabled(context: Context) =
        context.applicationContext.let {
            if (it is Application) isAdsAllowed(it) else false
        }

    open fun getTag() = tag

    /**
     * Does not touch loading, so it relies on loadHighQualityAds having set it when entered
     * through the normal chain.
     */
    fun loadCommonQualityAds(
        context: Context,
        source: Int,
        callback: AdCallback<Unit>?,
    ) {
        val adsUnitId = getCommonAdUnitId(context, source)
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) getTag()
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
        if (loading) {
            return
        }
        loading = true
        val adsUnitId = getHighAdUnitId(context, source)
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
     * On failure, implementations call onAdUnitId with a message; the low tier passes that message
     * to callback.onFailed, while the high and common tiers ignore it and try the next tier.
     */
    abstract fun loadAd(
        context: Context,
        adsUnitId: String,
        callback: AdCallback<Unit>?,
        onAdUnitId: (String) -> Unit,
    )
}
