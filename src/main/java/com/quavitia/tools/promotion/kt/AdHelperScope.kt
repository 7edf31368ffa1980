/*
 * Tracks the ad views created for one activity and tears them down when that activity is destroyed
 * or ads are removed. Banners are cached per container in bannerMap, so repeated calls return the
 * same AdView unless a refresh is asked for. Application-context banners sit in an extra
 * FrameLayout, which appBannerMap keeps together with the AdView. register must run before use: it
 * adds the lifecycle observer and starts a 300 ms poll of PromotionSDK.isRemoveAds. Either path
 * ends in clearAll, and the destroy path also drops this scope from the shared activity map.
 */
package com.quavitia.tools.promotion.kt

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.fenvaro.android.xmlparser.OnBannerAdsCallBack
import net.fenvaro.android.xmlparser.PromotionSDK
import net.fenvaro.android.xmlparser.ads.AdHelper

class AdHelperScope(
    private val ctx: AppCompatActivity,
    private val lifecycle: Lifecycle = ctx.lifecycle
) : LifecycleEventObserver {

    //Banner广告值获得
    private val bannerMap = HashMap<ViewGroup, AdView?>()

    //Native广告值获得
    private val nativeMap = HashMap<ViewGroup, NativeAdView?>()

    //用Application缓存起来的Banner广告
    private val appBannerMap = HashMap<ViewGroup, Pair<ViewGroup, AdView>?>()


    /**
     * @see createAdaptiveBanner 对外暴露的api
     */
    fun createBanner(
        vg: ViewGroup,
        isRefresh: Boolean = false,
        isLargeBanner: Boolean,
        back: OnBannerAdsCallBack? = null
    ): AdView? {
        var adView: AdView? = bannerMap[vg]
        if (adView != null && isRefresh) {//存在adView && 刷新danner广告
            adView.destroy()//销毁
            vg.removeAllViews()//清空
            // Setting this to null forces the create branch below, so a refresh rebuilds the
            // banner into the same emptied container.
            adView = null
        }
        if (null == adView) {
            adView = if (isLargeBanner) {
                AdHelper.getInstance().createLargeBanner(ctx, vg, back)//create ad
            } else {
                AdHelper.getInstance().createAdaptiveBanner(ctx, vg, back)//create ad
            }
            log("createAdaptiveBanner bannerMap $adView $vg")
            // Storing a null result still lets the next call retry, because the lookup above
            // treats null the same as a missing key.
            bannerMap[vg] = adView//缓存
        }
        return adView
    }

    /**
     * @see createBannerWithApplication 对外暴露的api
     */
    fun createBannerWithApplication(
        vg: ViewGroup,
        back: OnBannerAdsCallBack? = null
    ): AdView? {
        // Entries are keyed by container, so a second call returns the first AdView instead of
        // adding another FrameLayout to vg.
        return if (appBannerMap.containsKey(vg)) {
            appBannerMap[vg]?.second
        } else {
            val applicationContext = vg.context.applicationContext ?: return null
            // The banner is built with the application context and hosted in its own child
            // FrameLayout, which clearAll empties separately from vg.
            val frameLayout = FrameLayout(applicationContext)
            vg.addView(frameLayout)
            AdHelper.getInstance()
                .createAdaptiveBanner(applicationContext, frameLayout, back).apply {
                    appBannerMap[vg] = frameLayout to this
                }
        }
    }


    /**
     * lifecycle callBack
     * @see register 注册
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest state, so this branch runs only once the activity is destroyed
        // and ignores every earlier event.
        if (lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            log("onStateChanged DESTROYED ${bannerMap.size} ${nativeMap.size}")
            // The remove call sits inside the log string, so the scope still leaves the shared map
            // even though log outputs nothing.
            log("onStateChanged DESTROYED ${ctx.scopeMapOf.remove(ctx)}")
            lifecycle.removeObserver(this)
            clearAll()
        }
    }


    /**
     * 清空所有ad 数据
     * param isHidden 是否需要隐藏容器
     */
    private fun clearAll(isHidden :Boolean = false) {
        for (entry in bannerMap.entries) {
            log("onStateChanged DESTROYED bannerMap ${entry.value} ${entry.key}")
            entry.value?.destroy()
            entry.key.removeAllViews()
            if (isHidden) {
                entry.key.visibility = View.GONE
            }

        }
        bannerMap.clear()

        for (entry in nativeMap.entries) {
            entry.value?.destroy()
            entry.key.removeAllViews()
            log("onStateChanged DESTROYED nativeMap ${entry.value} ${entry.key}")
            if (isHidden) {
                entry.key.visibility = View.GONE
            }
        }
        nativeMap.clear()

        // Both the outer container and the inner FrameLayout are emptied before the AdView is
        // destroyed.
        for (entry in appBannerMap.entries) {
            entry.key.removeAllViews()
            entry.value?.first?.removeAllViews()
            entry.value?.second?.destroy()
            if (isHidden) {
                entry.key.visibility = View.GONE
            }
        }
        appBannerMap.clear()
    }

    /**
     * 拼接log信息（不输出）
     */
    private fun log(string: String) {
        " $ctx ${ctx.javaClass.simpleName} $string"
    }


    /**
     * 监听lifecycle
     * @see onStateChanged
     */
    fun register() {
        // INITIALIZED ranks above DESTROYED, so this check skips registration only for an already
        // destroyed lifecycle.
        if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(this)
            // launchWhenCreated suspends the loop while the lifecycle is below CREATED, and
            // lifecycleScope cancels it on destroy; the loop then ends through isActive, or
            // through the CancellationException from delay landing in the catch.
            ctx.lifecycleScope.launchWhenCreated {
                try {
                    //每300ms检查一次是否已去除广告
                    while (isActive) {
                        if (PromotionSDK.isRemoveAds(ctx.applicationContext)) {
                            log("RemoveAds ${bannerMap.size} ${nativeMap.size}")
                            // Passing true also sets every container to GONE, unlike the destroy
                            // path; break stops polling because the maps are now empty.
                            clearAll(true)
                            break
                        }
                        delay(300)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

}
