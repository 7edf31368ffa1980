/*
 * Loads a native ad into a view container by trying three tiers of ad unit keys in order: high,
 * then common, then low. Each tier asks the subclass for its key. An empty key, or a failure
 * reported through loadAd's callback, moves on to the next tier. Only the low tier reports failure
 * to the listener and drops the container from pendingGroups. The AdsAppConfig checks read the
 * application's own settings when the application implements that interface.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import ads.AdsAppConfig
import ads.NativeAdListener
import annotations.ResId
import views.BannerAdView

/**
 * Subclasses supply the three per-tier keys and the actual loadAd. loadHighQualityAds is the only
 * public way into the fallback chain, because the common and low tiers are private.
 */
abstract class AbsNativeAdsRule : NativeAdsRule {

    open val tag: String = AbsNativeAdsRule::class.java.simpleName

    /**
     * Keyed by container. The map is insertion-ordered, so iteration follows the order in which
     * containers were added.
     */
    open val viewAds: MutableMap<ViewGroup, BannerAdView> = LinkedHashMap()
    /**
     * Holds containers with a load in flight. The low tier removes the container once every tier
     * has had an empty key or failed.
     */
    open val pendingGroups: MutableSet<ViewGroup> = LinkedHashSet()

    abstract fun getCommonAdsKey(context: Context, source: Int): String
    abstract fun getHighAdsKey(context: Context, source: Int): String
    abstract fun getLowAdsKey(context: Context, source: Int): String

    override fun clear()  = Unit

    /**
     * Returns false when the application context is not an Application, or when isAdsEnabled
     * refuses, which it always does for an application that is not an AdsAppConfig.
     */
    fun isAdsAllowed(context: Context): Boolean {
        return (context.applicationContext as? Application)?.let { isAdsEnabled(it) } == true
    }

    private fun loadCommonQualityAds(
        context: Context,
        promotionCode: Int,
        group: ViewGroup?,
        type: Int,
        scenario: String,
        requestCode: Int,
        @ResId layoutId: Int,
        listener: NativeAdListener?
    ) {
        val adsKey = getCommonAdsKey(context, promotionCode)
        // For example, an empty common key skips straight to the low tier without calling loadAd
        // for this tier.
        if (TextUtils.isEmpty(adsKey)) {
            if (isAdsAllowed(context)) {
                tag
            }
            loadLowQualityAds(context, promotionCode, group, type, scenario, requestCode, layoutId, listener)
            return
        }
        // The callback's type parameter shadows the outer one, so the next tier is requested with
        // the type loadAd reported, not necessarily the caller's.
        loadAd(context, group, adsKey, type, scenario, requestCode, layoutId, listener) { errorMsg, type ->
            if (isAdsAllowed(context)) {
                tag
                tag
            }
            loadLowQualityAds(context, promotionCode, group, type, scenario, requestCode, layoutId, listener)
        }
    }

    fun loadHighQualityAds(
        context: Context,
        promotionCode: Int,
        group: ViewGroup?,
        type: Int,
        scenario: String,
        requestCode: Int,
        @ResId layoutId: Int,
        listener: NativeAdListener?
    ) {
        val adsKey = getHighAdsKey(context, promotionCode)
        // An empty high key falls through to the common tier without a load attempt.
        if (TextUtils.isEmpty(adsKey)) {
            if (isAdsAllowed(context)) {
                tag
            }
            loadCommonQualityAds(context, promotionCode, group, type, scenario, requestCode, layoutId, listener)
            return
        }
        loadAd(context, group, adsKey, type, scenario, requestCode, layoutId, listener) { errorMsg, type ->
            if (isAdsAllowed(context)) {
                tag
                tag
            }
            loadCommonQualityAds(context, promotionCode, group, type, scenario, requestCode, layoutId, listener)
        }
    }

    private fun loadLowQualityAds(
        context: Context,
        promotionCode: Int,
        group: ViewGroup?,
        type: Int,
        scenario: String,
        requestCode: Int,
        @ResId layoutId: Int,
        listener: NativeAdListener?
    ) {
        val adsKey = getLowAdsKey(context, promotionCode)
        if (TextUtils.isEmpty(adsKey)) {
            if (isAdsAllowed(context)) {
                tag
            }
            // A null group is accepted, since a LinkedHashSet can hold and remove null without
            // throwing.
            if (pendingGroups.contains(group)) pendingGroups.remove(group)
            // This is the terminal failure: no tier had a usable key here, so the listener gets a
            // fixed message instead of a load error.
            listener?.onAdFailedToLoad("AdUnitId is empty")
            return
        }
        loadAd(context, group, adsKey, type, scenario, requestCode, layoutId, listener) { errorMsg, type ->
            if (isAdsAllowed(context)) {
                tag
                tag
            }
            if (pendingGroups.contains(group)) pendingGroups.remove(group)
            // Only the low tier's error reaches the listener; messages from the earlier tiers are
            // not passed on.
            listener?.onAdFailedToLoad(errorMsg)
        }
    }

    /**
     * Implementations must call onAdsRule on failure for the chain to advance. Otherwise the next
     * tier and the listener's failure callback never run.
     */
    abstract fun loadAd(
        context: Context,
        group: ViewGroup?,
        adsKey: String,
        type: Int,
        scenario: String,
        requestCode: Int,
        @ResId layoutId: Int,
        listener: NativeAdListener?,
        onAdsRule: (errorMsg: String, type: Int) -> Unit
    )

    /**
     * Permits ads by default when the application is not an AdsAppConfig, while the ready and
     * enabled checks below default to false.
     */
    override fun isAdsPermitted(application: Application): Boolean {
        return if (application is AdsAppConfig) {
            application.allowAds()
        } else {
            true
        }
    }

    override fun isAdsReady(application: Application): Boolean {
        return if (application is AdsAppConfig) application.adsReady() else false
    }

    override fun isAdsEnabled(application: Application): Boolean {
        return if (application is AdsAppConfig) application.adsEnabled() else false
    }

    /**
     * Returns an empty string for an application that is not an AdsAppConfig.
     */
    override fun resolveAdsKey(application: Application, source: Int, type: Int): String {
        return if (application is AdsAppConfig) application.getAdsKey(source, type) else ""
    }
}
