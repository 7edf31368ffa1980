/*
 * Loads a banner into a container through three tiers: high, common and low. Each tier's pair
 * supplies an ad unit id and the view to load, and that view is handed on as adView to the next
 * tier. A tier with an empty id skips straight to the next, and a tier whose loadBanner fails
 * calls the onAdUnitId lambda to do the same. Only the low tier ends the chain, by dropping the
 * container from containers and calling callback.onFailed. addBannerToViewGroup places a loaded
 * view into its container, optionally under a close-icon row, and clear tears down every banner in
 * adViews.
 */
package com.fenvaro.promotion.ads.rule

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import banner.BannerAdView
import callback.AdClickCallback
import callback.AdsAppConfig
import java.lang.ref.WeakReference

abstract class AbsBannerAdsRule : BannerAdsRule {

    @JvmField
    val tag: String = AbsBannerAdsRule::class.java.simpleName
    /**
     * Containers tracked by subclasses; this class only removes entries, on the low tier's final
     * failure and in clear.
     */
    open val containers = mutableSetOf<ViewGroup>()
    /**
     * Maps each container to its banner so clear can destroy the banner and empty that container.
     */
    open val adViews = mutableMapOf<ViewGroup, BannerAdView>()

    /**
     * The returned view, not the adView passed in, is what this tier loads and what the next tier
     * receives.
     */
    abstract fun getHighBannerPair(
        context: Context,
        adView: View,
        source: Int,
    ): Pair<String, View>

    abstract fun getCommonBannerPair(
        context: Context,
        adView: View,
        source: Int,
    ): Pair<String, View>

    abstract fun getLowBannerPair(
        context: Context,
        adView: View,
        source: Int,
    ): Pair<String, View>

    /**
     * Each banner is destroyed before its container's views are removed, and the map is emptied
     * afterward so no destroyed banner stays reachable through it.
     */
    override fun clear() {
        containers.clear()
        adViews.forEach {
            it.value.destroy()
            it.key.removeAllViews()
        }
        adViews.clear()
    }

    override fun isAdsEnabled(application: Application) =
        if (application is AdsAppConfig) application.isAdsEnabled() else true

    override fun isAdsAllowed(application: Application) =
        if (application is AdsAppConfig) application.isAdsAllowed() else false

    /**
     * Banners always report ready to load, whereas the allowed check needs AdsAppConfig.
     */
    override fun isReadyToLoad(application: Application) = true

    /**
     * On failure, implementations call onAdUnitId with a message; the low tier forwards it to
     * callback.onFailed.
     */
    abstract fun loadBanner(
        viewGroup: ViewGroup,
        adView: View,
        @ColorInt backgroundColor: Int,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback?,
        onAdUnitId: (String) -> Unit,
    )

    /**
     * A null container is ignored. With closeIcon 0 the view is added alone; otherwise it sits
     * under a close-icon row. In both cases the container's earlier children are removed first.
     */
    open fun addBannerToViewGroup(
        view: ViewGroup?,
        adView: View,
        @ColorInt backgroundColor: Int,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback? = null,
    ) {
        view?.apply {
            setBackgroundColor(backgroundColor)
            if (closeIcon != 0) {
                // If the weak reference is already cleared, the run branch below adds the bare
                // view instead.
                createCloseIconLayout(adView.context, closeIcon, padding, callback).get()?.let { layout ->
                    val container = layout as LinearLayout
                    (adView.parent as? ViewGroup)?.removeAllViews()
                    container.addView(
                        adView,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                    removeAllViews()
                    addView(layout)
                } ?: run {
                    removeAllViews()
                    addView(adView)
                }
            } else {
                removeAllViews()
                addView(adView)
            }
        }
    }

    /**
     * Builds a vertical holder whose first child is the close icon, so the ad added afterward
     * appears beneath it; clicking the icon calls callback.onClick, and with a null callback the
     * click does nothing.
     */
    open fun createCloseIconLayout(
        context: Context,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback?,
    ): WeakReference<ViewGroup> {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val imageView = ImageView(context).apply {
            setImageResource(closeIcon)
            setPadding(padding, padding, padding, padding)
        }
        layout.removeAllViews()
        layout.addView(
            imageView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // In a vertical LinearLayout only the horizontal part of this gravity moves the
                // child, pinning the icon to the end edge.
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
        )
        imageView.setOnClickListener {
            callback?.onClick()
        }
        return WeakReference(layout)
    }

    open fun loadCommonQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        @ColorInt backgroundColor: Int,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback?,
    ) {
        val pair = getCommonBannerPair(context, adView, source)
        val adsUnitId = pair.first
        val bannerView = pair.second
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) {
                getTag()
            }
            // The common pair's view, not the original adView, becomes the low tier's input.
            loadLowQualityBanner(context, source, viewGroup, bannerView, backgroundColor, closeIcon, padding, callback)
        } else {
            loadBanner(viewGroup, bannerView, backgroundColor, closeIcon, padding, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                loadLowQualityBanner(context, source, viewGroup, bannerView, backgroundColor, closeIcon, padding, callback)
            }
        }
    }

    open fun loadHighQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        @ColorInt backgroundColor: Int,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback?,
    ) {
        val pair = getHighBannerPair(context, adView, source)
        val adsUnitId = pair.first
        val bannerView = pair.second
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) {
                getTag()
            }
            // Skips the high tier's loadBanner entirely and passes the high pair's view on to the
            // common tier.
            loadCommonQualityBanner(context, source, viewGroup, bannerView, backgroundColor, closeIcon, padding, callback)
        } else
            loadBanner(viewGroup, bannerView, backgroundColor, closeIcon, padding, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                loadCommonQualityBanner(context, source, viewGroup, bannerView, backgroundColor, closeIcon, padding, callback)
            }
    }

    open fun loadLowQualityBanner(
        context: Context,
        source: Int,
        viewGroup: ViewGroup,
        adView: View,
        @ColorInt backgroundColor: Int,
        @DrawableRes closeIcon: Int,
        padding: Int,
        callback: AdClickCallback?,
    ) {
        val pair = getLowBannerPair(context, adView, source)
        val adsUnitId = pair.first
        val bannerView = pair.second
        if (TextUtils.isEmpty(adsUnitId)) {
            if (isApplicationEnabled(context)) {
                getTag()
            }
            // Stops tracking the container once every tier has failed; the message is fixed
            // because no load was attempted.
            if (containers.contains(viewGroup))
                containers.remove(viewGroup)
            callback?.onFailed("AdUnitId is empty")
        } else
            loadBanner(viewGroup, bannerView, backgroundColor, closeIcon, padding, callback) {
                if (isApplicationEnabled(context)) {
                    getTag()
                    getTag()
                }
                if (containers.contains(viewGroup)) containers.remove(viewGroup)
                callback?.onFailed(it)
            }
    }

    open fun getTag() = tag

    /**
     * Uses the application context, so any Context from the same app gives the same answer; false
     * when that context is not an Application.
     */
    fun isApplicationEnabled(context: Context) =
        context.applicationContext.let {
            if (it is Application) isAdsAllowed(it) else false
        }
}
