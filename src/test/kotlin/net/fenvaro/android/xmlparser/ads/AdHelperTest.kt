/*
 * Drives AdHelper and the promotion ad helpers in Robolectric, with an ads library whose loads,
 * impressions and dismissals arrive as tasks posted to the main looper. The looper is paused, so
 * each test calls idle after triggering an ad to run those tasks before asserting. The tests cover
 * the coin dialog, where ad removal costs 50 coins and a rewarded video earns 10. They also cover
 * placing banner and native ads and removing the banner once ads are switched off, and the
 * interstitial gate, which runs an action at once or after the ad closes. tearDown destroys the
 * shared AdHelper singleton so that no ad state carries into the next test.
 */
package net.fenvaro.android.xmlparser.ads

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.promotion.kt.createAdaptiveBanner
import com.quavitia.tools.promotion.kt.createNativeAd
import com.quavitia.tools.promotion.kt.showInterstitialAd
import net.fenvaro.android.xmlparser.OnBannerAdsCallBack
import net.fenvaro.android.xmlparser.OnNativeAdsCallBack
import net.fenvaro.android.xmlparser.OnRewardVideoCallBack
import net.fenvaro.android.xmlparser.PromotionSDK
import net.fenvaro.android.xmlparser.SharePareUtils
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog
import net.fenvaro.promotionsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun host(): AppCompatActivity =
        Robolectric.buildActivity(GiftWithGameActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The coin dialog is found by the tag RewardedVideoAdCreator's canonical name; the cast fails
     * if no such fragment has been added yet.
     */
    private fun coinDialog(act: AppCompatActivity): CommonDialog =
        act.supportFragmentManager.findFragmentByTag(RewardedVideoAdCreator::class.java.canonicalName) as CommonDialog

    @After
    fun tearDown() {
        AdHelper.getInstance().destroy()
    }

    @Test
    fun spendingFiftyCoinsRemovesAds() {
        // 60 coins is enough to pay the 50-coin price.
        SharePareUtils.setParam(app, "ads_coins", 60)
        val act = host()
        var removed = false
        AdHelper.getInstance().showRewordedAdDialog(act, object : OnRewardVideoCallBack() {
            override fun onSuccessRemoveVideo() {
                removed = true
            }
        })
        // Runs the posted work that adds the dialog fragment, so that coinDialog can find it.
        idle()
        val view = coinDialog(act).requireView()
        assertEquals(app.getString(R.string.my_coins) + " : 60", view.findViewById<TextView>(R.id.tv_title).text.toString())
        view.findViewById<View>(R.id.layout_coins_enough).performClick()
        idle()

        assertTrue(removed)
        // 60 less the 50 spent leaves 10.
        assertEquals(10, SharePareUtils.getParam(app, "ads_coins", 0))
        // Ads are removed by spending coins, which is kept apart from a purchase.
        assertTrue(PromotionSDK.isRemoveAds(app))
        assertFalse(PromotionSDK.isPurchased(app))
    }

    @Test
    fun aRewardedVideoAddsTenCoinsAndReopensTheDialog() {
        val act = host()
        AdHelper.getInstance().showRewordedAdDialog(act, object : OnRewardVideoCallBack() {
            override fun onSuccessRemoveVideo() {}
        })
        idle()
        val first = coinDialog(act)
        // 5 coins to start with: not enough to buy.
        assertFalse(first.requireView().findViewById<View>(R.id.layout_coins_enough).isEnabled)
        // Watching a rewarded video adds 10 coins: 5 + 10 = 15. A fresh dialog then replaces the
        // first and shows the new balance.
        first.requireView().findViewById<View>(R.id.layout_get_coins).performClick()
        idle()

        assertEquals(15, SharePareUtils.getParam(app, "ads_coins", 0))
        val again = coinDialog(act)
        assertTrue(again !== first)
        assertEquals(app.getString(R.string.my_coins) + " : 15",
            again.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        assertFalse(PromotionSDK.isRemoveAds(app))
    }

    @Test
    fun bannerAndNativeAdArePlacedAndRemovedWithAds() {
        val act = host()
        val bannerBox = FrameLayout(act)
        val nativeBox = FrameLayout(act)
        // Both boxes sit in the activity's content view, so the ad views placed in them are
        // attached to the window.
        act.setContentView(FrameLayout(act).apply { addView(bannerBox); addView(nativeBox) })
        var bannerLoaded = false
        var nativeView: NativeAdView? = null

        val banner = bannerBox.createAdaptiveBanner(back = object : OnBannerAdsCallBack() {
            override fun onAdLoaded() {
                bannerLoaded = true
            }
        })
        nativeBox.createNativeAd(act, 2, true, object : OnNativeAdsCallBack {
            override fun onCloseClick() {}
            override fun onContentAdLoaded(view: NativeAdView?) {
                nativeView = view
            }
            override fun onAdsLoadFail(e: LoadAdError?) {}
            override fun onAdsLoadSuccess() {}
        })
        // Runs the posted banner and native loads, which place the views and fire the callbacks
        // checked below.
        idle()

        assertTrue(bannerLoaded)
        assertTrue(bannerBox.getChildAt(0) is AdView && bannerBox.getChildAt(0) === banner)
        assertNotNull(nativeView)
        assertTrue(nativeBox.getChildAt(0) === nativeView)
        // The headline comes from the native ad's fixed text, which shows that the ad's assets
        // were bound into the view.
        assertEquals("Ad headline", nativeView!!.findViewById<TextView>(R.id.ad_tv_headline).text.toString())

        // Switching on is_remove_ads is what the banner's watcher reacts to, by hiding the box and
        // clearing its children.
        SharePareUtils.setParam(app, "is_remove_ads", true)
        // The scope checks every 300 ms; its delay runs on the coroutines' own timer thread.
        waitFor("the banner removed") { bannerBox.visibility == View.GONE }
        assertEquals(View.GONE, bannerBox.visibility)
        assertEquals(0, bannerBox.childCount)
    }

    @Test
    fun interstitialGateRunsTheActionAfterTheAdOrAtOnce() {
        val act = host()
        var runs = 0
        // No interstitial is loaded yet, so the action runs at once and runs becomes 1.
        showInterstitialAd(act) { runs++ }
        assertEquals(1, runs)

        // Idling delivers the posted onAdLoaded, after which the interstitial counts as loaded.
        AdHelper.getInstance().createInterstitialAd(act, 4)
        idle()
        assertTrue(AdHelper.getInstance().isInterstitialAdLoaded)
        showInterstitialAd(act) { runs++ }
        // The ad is up: the action waits for its dismissal.
        assertEquals(1, runs)
        // Idling delivers the posted dismissal, which releases the waiting action and makes runs
        // 2.
        idle()
        assertEquals(2, runs)
    }
}
