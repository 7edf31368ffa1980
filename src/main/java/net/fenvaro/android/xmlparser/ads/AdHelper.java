/*
 * Gates and drives the SDK's ad formats behind one lazily built singleton. Most create methods
 * first check PromotionSDK's remove-ads and purchase flags, though some check only the purchase
 * flag and some check neither. They then hand sizing and loading to BannerAdManager,
 * NativeAdLoader, InterstitialAdManager or RewardedVideoAdCreator. Interstitial display is paced
 * by the shared counter mCount against mAdShowInterval, which the create, show and reduceCount
 * methods all move. Rewarded videos run as a loop: coin dialog, loading dialog,
 * RewardedAdLoadListener, then RewardedAdDismissCallback reopening the dialog through
 * reopenRewardedVideoDialog.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fenvaro.promotion.puzzle.OnRewardVideoCallBack;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fenvaro.android.xmlparser.OnBannerAdsCallBack;
import net.fenvaro.android.xmlparser.OnNativeAdsCallBack;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.SharePareUtils;
import net.fenvaro.android.xmlparser.param.UnlockParam;
import net.fenvaro.android.xmlparser.utils.SystemUtils;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.android.xmlparser.widget.dialog.DialogHelper;
import net.fenvaro.promotionsdk.R;

public class AdHelper {
    /**
     * Style codes passed to NativeAdLoader as adTypeStyle; createNativeForBanner passes 3, which
     * is not among these constants.
     */
    public static final int NATIVE_ADS_SMALL_TYPE = 0;
    public static final int NATIVE_ADS_MEDIUM_TYPE_1 = 1;
    public static final int NATIVE_ADS_MEDIUM_TYPE_2 = 2;

    /**
     * Slot passed to InterstitialAdManager for reward interstitials. The other slots are written
     * as literals: 0 for the regular ad, 1 for the game ad and 2 for the launch ad. Each slot is
     * matched between its loadAd call and its isAdLoaded/isAdLoading check.
     */
    public static final int REWARD_INTERSTITIAL_AD_TYPE = 3;

    /**
     * Set lazily by getInstance and cleared by destroy.
     */
    private static AdHelper instance;
    /**
     * Built by createExitBannerLayout and handed out by getExitAdsLayout; null until built and
     * again after destroyExitAds.
     */
    private FrameLayout exitAdsLayout;

    private InterstitialAdManager interstitialAdManager = new InterstitialAdManager();
    /**
     * Number of showInterstitialAd calls between shown ads; overwritten by each
     * createInterstitialAd, createLaunchInterstitialAd and createGameInterstitialAd call.
     */
    private int mAdShowInterval = 4;
    /**
     * Call counter read by modulo against mAdShowInterval; showInterstitialAd shows an ad only
     * when mCount % mAdShowInterval is 0.
     */
    private int mCount;
    /**
     * Integer.MIN_VALUE means no native/banner choice has been made yet; afterwards it holds 0 or
     * 1 and flips on each createRandomNative call.
     */
    private int randomAdTypeState = Integer.MIN_VALUE;

    private AdHelper() {
    }

    /**
     * Does nothing when either argument is null, or when ads are removed or purchased; otherwise
     * forwards to NativeAdLoader with the given layout, style and icon flag.
     */
    private void createNativeAdIfAllowed(Context context, ViewGroup adContainer, int layoutResId,
                                         int adTypeStyle, boolean needHideIcon, OnNativeAdsCallBack onNativeAdsCallBack) {
        if (context != null && adContainer != null) {
            Context applicationContext = context.getApplicationContext();
            if (!PromotionSDK.isRemoveAds(applicationContext) && !PromotionSDK.isPurchased(applicationContext)) {
                NativeAdLoader.showNativeAdWithCallback(context, adContainer, layoutResId,
                        2, adTypeStyle, needHideIcon, onNativeAdsCallBack);
            }
        }
    }

    /**
     * Runs when the user picks an option in the coin dialog; a choice other than the two ids
     * checked below does nothing.
     */
    private void handleRewardDialogChoice(WeakReference<FragmentActivity> activityWeakReference,
                                          OnRewardVideoCallBack onRewardVideoCallBack, UnlockParam unlockParam,
                                          boolean isRemoveAdsVideo, int coins, Context applicationContext, Integer userChoice) {
        // Watching a video starts a rewarded ad load; coins are added later by
        // RewardedAdLoadListener when the reward is earned.
        if (userChoice == R.id.layout_get_coins) {
            startRewardAdLoadProcess(activityWeakReference, onRewardVideoCallBack, unlockParam,
                    isRemoveAdsVideo, coins, applicationContext);
            return;
        }

        if (userChoice == R.id.layout_coins_enough) {
            // Without an UnlockParam the purchase is remove-ads: it costs a fixed 50 coins and
            // turns on is_remove_ads, so 70 stored coins become 20. With one, the param's sale
            // price is deducted and only the balance changes. coins is the balance read when the
            // dialog opened, not re-read here.
            if (unlockParam == null) {
                SharePareUtils.setParam(applicationContext,
                        "ads_coins", coins - 50);
                SharePareUtils.setParam(applicationContext,
                        "is_remove_ads", true);
            } else {
                SharePareUtils.setParam(applicationContext, "ads_coins",
                        coins - unlockParam.getSaleCoin());
            }
            if (onRewardVideoCallBack != null)
                onRewardVideoCallBack.onSuccessRemoveVideo();
        }
    }

    private void showRewardedVideoDialog(@NonNull FragmentActivity activity,
                                         UnlockParam unlockParam, boolean isRemoveAdsVideo,
                                         OnRewardVideoCallBack onRewardVideoCallBack) {
        // Skips the dialog once ads are purchased, or when this is the remove-ads dialog and ads
        // are already removed; an unlock dialog still shows with ads removed.
        if ((PromotionSDK.isRemoveAds(activity) && isRemoveAdsVideo) || PromotionSDK.isPurchased(activity)) {
            return;
        }

        Context applicationContext = activity.getApplicationContext();
        // Held weakly so the dialog callback and the later load listener do not keep the activity
        // alive.
        WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);

        // When nothing is stored yet, the balance defaults to 5 coins for remove-ads and to the
        // param's default coin for unlocks. It is read once here and reused by both dialog options
        // and by the reward grant.
        int currentCoins = (Integer) SharePareUtils.getParam(activity, "ads_coins",
                unlockParam == null ? 5 :
                        unlockParam.getDefaultCoin());

        // The user's choice is routed to handleRewardDialogChoice. The fragment tag is the creator
        // class name, and reopening goes through this same method, so it uses the same tag.
        DialogHelper.createRewardedVideoDialog(activity, unlockParam, currentCoins,
                        userChoice -> handleRewardDialogChoice(activityWeakReference, onRewardVideoCallBack,
                                unlockParam, isRemoveAdsVideo, currentCoins, applicationContext, userChoice))
                .show(activityWeakReference.get().getSupportFragmentManager(),
                        RewardedVideoAdCreator.class.getCanonicalName());
    }

    private void startRewardAdLoadProcess(WeakReference<FragmentActivity> activityWeakReference,
                                          OnRewardVideoCallBack onRewardVideoCallBack, UnlockParam unlockParam,
                                          boolean isRemoveAdsVideo, int coins, Context applicationContext) {
        // The activity may have been collected while the coin dialog was open; without it there is
        // no fragment manager to show the loading dialog.
        if (activityWeakReference.get() == null) {
            return;
        }

        // Set when the user cancels the loading dialog; the listener then neither shows the ad nor
        // reopens the coin dialog, even if loading finishes later.
        AtomicBoolean isCancelledByUser = new AtomicBoolean(false);
        CommonDialog loadingDialog = DialogHelper.createRewardedVideoLoadingDialog(
                new CommonDialog.DialogCancelCallback() {
                    @Override
                    public void onCancel() {
                        isCancelledByUser.set(true);
                    }
                });

        // Shown before the load starts so the listener can dismiss it on either outcome; the
        // "_Loading" suffix keeps its tag apart from the coin dialog's.
        loadingDialog.show(activityWeakReference.get().getSupportFragmentManager(),
                RewardedVideoAdCreator.class.getCanonicalName() + "_Loading");
        WeakReference<CommonDialog> loadingDialogRef = new WeakReference<>(loadingDialog);

        // The listener carries everything needed to grant coins and reopen the coin dialog,
        // because this method returns long before loading ends.
        RewardedVideoAdCreator.OnLoadRewardedAdListener onLoadRewardedAdListener = new RewardedAdLoadListener(this,
                loadingDialogRef, activityWeakReference, isCancelledByUser,
                onRewardVideoCallBack, unlockParam, isRemoveAdsVideo, coins, applicationContext
        );

        createRewardedAd(activityWeakReference.get().getApplicationContext(), onLoadRewardedAdListener);
    }

    /**
     * Static entry that RewardedAdLoadListener and RewardedAdDismissCallback use to reach the
     * private dialog method on the helper they were built with. After destroy, that helper may no
     * longer be the current singleton.
     */
    public static void reopenRewardedVideoDialog(AdHelper adHelper,
                                                 @NonNull FragmentActivity activity,
                                                 UnlockParam unlockParam, boolean isRemoveAdsVideo,
                                                 OnRewardVideoCallBack onRewardVideoCallBack) {
        adHelper.showRewardedVideoDialog(activity, unlockParam, isRemoveAdsVideo, onRewardVideoCallBack);
    }

    /**
     * Builds the helper on first use and again after destroy. A fresh helper starts with mCount 0,
     * interval 4, no random choice and a new InterstitialAdManager.
     */
    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            synchronized (AdHelper.class) {
                if (instance == null) {
                    instance = new AdHelper();
                }
            }
        }
        return instance;
    }

    //创建自适应Banner
    public AdView createAdaptiveBanner(Context context, ViewGroup viewGroup) {
        return createAdaptiveBanner(context, viewGroup, null);
    }

    /**
     * Returns null without loading when ads are removed or purchased; otherwise uses the adaptive
     * size BannerAdManager computes for this context.
     */
    public AdView createAdaptiveBanner(Context context, ViewGroup viewGroup, OnBannerAdsCallBack onBannerAdsCallBack) {
        if (PromotionSDK.isRemoveAds(context.getApplicationContext()) || PromotionSDK.isPurchased(context.getApplicationContext())) {
            return null;
        } else {
            AdSize getAdaptiveAdSize = BannerAdManager.getAdaptiveAdSize(context);
            return BannerAdManager.createBannerAd(context.getApplicationContext(),
                    viewGroup, -1, 0, getAdaptiveAdSize, false, onBannerAdsCallBack);
        }
    }

    public AdView createAdaptiveBanner(Context context, ViewGroup viewGroup, @ColorInt int i, boolean z) {
        return createAdaptiveBanner(context, viewGroup, i, z, null);
    }

    /**
     * z true takes the full adaptive size; false takes the adaptive size for a width of 320. i is
     * passed through as the color argument.
     */
    public AdView createAdaptiveBanner(Context context, ViewGroup viewGroup, @ColorInt int i, boolean z, OnBannerAdsCallBack onBannerAdsCallBack) {
        if (PromotionSDK.isRemoveAds(context.getApplicationContext()) || PromotionSDK.isPurchased(context.getApplicationContext())) {
            return null;
        } else {
            AdSize getAdaptiveAdSize = z ? BannerAdManager.getAdaptiveAdSize(context) : BannerAdManager.getAdaptiveAdSizeWithWidth(context, 320);
            return BannerAdManager.createBannerAd(context.getApplicationContext(), viewGroup, i, 0, getAdaptiveAdSize, false, onBannerAdsCallBack);
        }
    }

    //创建大小Banner
    public AdView createLargeBanner(Context context, ViewGroup viewGroup) {
        return createLargeBanner(context, viewGroup, null);
    }

    public AdView createLargeBanner(Context context, ViewGroup viewGroup, OnBannerAdsCallBack onBannerAdsCallBack) {
        return createLargeBanner(context, viewGroup, false, onBannerAdsCallBack);
    }

    public AdView createLargeBanner(Context context, ViewGroup viewGroup, boolean z, OnBannerAdsCallBack onBannerAdsCallBack) {
        return createLargeBanner(context, viewGroup, -1, z, onBannerAdsCallBack);
    }

    /**
     * All large banner overloads end here with a full-width, 250-high size. No remove-ads or
     * purchase check is made, and the caller's context is passed on as given.
     */
    public AdView createLargeBanner(Context context, ViewGroup viewGroup, int i, boolean z, OnBannerAdsCallBack onBannerAdsCallBack) {
        AdSize size = new AdSize(AdSize.FULL_WIDTH, 250);
        return BannerAdManager.createBannerAd(context, viewGroup, i, 2, size, z, onBannerAdsCallBack);
    }

    //创建智能Banner
    public AdView createSmartBanner(Context context, ViewGroup viewGroup) {
        return createSmartBanner(context, viewGroup, null);
    }

    @Nullable
    public AdView createSmartBanner(Context context, ViewGroup viewGroup, OnBannerAdsCallBack onBannerAdsCallBack) {
        // Returns null when ads are removed or purchased, so callers must handle a null view.
        if (PromotionSDK.isRemoveAds(context.getApplicationContext()) ||
                PromotionSDK.isPurchased(context.getApplicationContext())) {
            return null;
        }

        return BannerAdManager.createBannerAd(context.getApplicationContext(), viewGroup,
                -1, 0, AdSize.SMART_BANNER, false, onBannerAdsCallBack);
    }

    public AdView createGameSmartBanner(Context context, ViewGroup viewGroup) {
        return createGameSmartBanner(context, viewGroup, null);
    }

    public AdView createGameSmartBanner(Context context, ViewGroup viewGroup, OnBannerAdsCallBack onBannerAdsCallBack) {
        // Same gate and size as createSmartBanner; only the fourth argument differs, 1 instead of
        // 0.
        return PromotionSDK.isRemoveAds(context.getApplicationContext()) ||
                PromotionSDK.isPurchased(context.getApplicationContext()) ? null :
                BannerAdManager.createBannerAd(context.getApplicationContext(),
                        viewGroup, -1, 1,
                        AdSize.SMART_BANNER, false, onBannerAdsCallBack);
    }

    public AdView createGameAdaptiveBanner(Context context, ViewGroup viewGroup) {
        // This variant takes no callback and always passes null to BannerAdManager.
        if (PromotionSDK.isRemoveAds(context.getApplicationContext()) || PromotionSDK.isPurchased(context.getApplicationContext()))
            return null;
        AdSize getAdaptiveAdSize = BannerAdManager.getAdaptiveAdSize(context);
        return BannerAdManager.createBannerAd(context.getApplicationContext(),
                viewGroup, -1, 1,
                getAdaptiveAdSize, false, null);
    }

    /**
     * Stores the interval even when ads are removed; the ad is loaded into slot 0, which
     * isInterstitialAdLoaded, showInterstitialAd and showInterstitialAdNow read.
     */
    public void createInterstitialAd(Context context, int i) {
        mAdShowInterval = i;
        Context applicationContext = context.getApplicationContext();
        if (!PromotionSDK.isRemoveAds(applicationContext) && !PromotionSDK.isPurchased(applicationContext)) {
            interstitialAdManager.loadAd(context, 2, 0);
        }
    }

    /**
     * Loads into slot 2, the one isLaunchInterstitialAdLoaded and showLaunchInterstitialAd use; it
     * also overwrites the shared interval.
     */
    public void createLaunchInterstitialAd(Context context, int i) {
        mAdShowInterval = i;
        Context applicationContext = context.getApplicationContext();
        if (!PromotionSDK.isRemoveAds(applicationContext) && !PromotionSDK.isPurchased(applicationContext)) {
            interstitialAdManager.loadAd(context, 2, 2);
        }
    }

    /**
     * Loads into slot 1, checked by isGameInterstitialAdLoaded and isGameInterstitialAdLoading;
     * the shared interval is overwritten as in the other loaders.
     */
    public void createGameInterstitialAd(Context context, int i, boolean z) {
        mAdShowInterval = i;
        Context applicationContext = context.getApplicationContext();
        if (!PromotionSDK.isRemoveAds(applicationContext) && !PromotionSDK.isPurchased(applicationContext)) {
            interstitialAdManager.loadAd(context, 2, 1);
        }
    }

    public AdView createExitBanner(Context context, ViewGroup viewGroup) {
        return createExitBanner(context, viewGroup, null);
    }

    public AdView createExitBanner(Context context, ViewGroup viewGroup, OnBannerAdsCallBack onBannerAdsCallBack) {
        return createExitBanner(context, viewGroup, new AdSize(AdSize.FULL_WIDTH, 250), onBannerAdsCallBack);
    }

    /**
     * No remove-ads or purchase check of its own; createExitBannerLayout checks purchase before
     * calling it.
     */
    public AdView createExitBanner(Context context, ViewGroup viewGroup, AdSize adSize, OnBannerAdsCallBack onBannerAdsCallBack) {
        return BannerAdManager.createBannerAd(context, viewGroup, 0,
                3, adSize, false, onBannerAdsCallBack);
    }

    public void createExitBannerLayout(Activity activity) {
        // The default callback tears the exit layout down on a failed load, so getExitAdsLayout
        // then returns null.
        createExitBannerLayout(activity, new OnBannerAdsCallBack() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                destroyExitAds();
            }
        });
    }

    public void createExitBannerLayout(Activity activity, OnBannerAdsCallBack onBannerAdsCallBack) {
        createExitBannerLayout(activity, new AdSize(AdSize.FULL_WIDTH, 250), onBannerAdsCallBack);
    }

    public void createExitBannerLayout(Activity activity, AdSize adSize, OnBannerAdsCallBack onBannerAdsCallBack) {
        // Only the purchase flag stops this; with ads merely removed the exit banner is still
        // built.
        if (PromotionSDK.isPurchased(activity)) {
            return;
        }

        // An earlier layout is torn down first so its AdView children are destroyed before the
        // field is replaced.
        if (exitAdsLayout != null)
            destroyExitAds();

        Resources resources = activity.getResources();
        exitAdsLayout = new FrameLayout(activity);
        int adViewHeight = adSize.getHeightInPixels(activity);
        // Space left for the ad is screen height minus status bar minus the rating part of the
        // exit dialog. If the requested height does not fit, a full-width 100-high banner is used.
        // For example, 250 high at density 2 is 500 px; with a 1280 px screen, 50 px bar and 800
        // px rating part, only 430 px remain, so the smaller size is chosen.
        int dialogAvailableHeight = resources.getDisplayMetrics().heightPixels -
                SystemUtils.getStatueBarHeight(activity) -
                resources.getDimensionPixelSize(R.dimen.exit_rate_dialog_rate_height);

        if (dialogAvailableHeight < adViewHeight) {
            getInstance().createExitBanner(activity, exitAdsLayout,
                    new AdSize(AdSize.FULL_WIDTH, 100), onBannerAdsCallBack);
        } else {
            getInstance().createExitBanner(activity, exitAdsLayout, adSize, onBannerAdsCallBack);
        }
    }

    public void destroyExitAds() {
        // Destroys each AdView child before removing all views, then drops the layout; when
        // nothing was built it does nothing.
        if (exitAdsLayout != null) {
            if (exitAdsLayout.getChildCount() > 0) {
                for (int i = 0; i < exitAdsLayout.getChildCount(); i++) {
                    View view = exitAdsLayout.getChildAt(i);
                    if (view instanceof AdView) {
                        ((AdView) view).destroy();
                    }
                }
                exitAdsLayout.removeAllViews();
            }
            exitAdsLayout = null;
        }
    }

    public FrameLayout getExitAdsLayout() {
        return exitAdsLayout;
    }

    //创建自适应原生
    public void createNative(Context context, ViewGroup viewGroup, int layoutResID) {
        createNative(context, viewGroup, layoutResID, null);
    }

    public void createNativeForBanner(Context context, ViewGroup viewGroup, int layoutResID) {
        createNativeForBanner(context, viewGroup, layoutResID, null);
    }

    public void createNativeForFullscreen(Context context, ViewGroup viewGroup) {
        createNativeForFullscreen(context, viewGroup, null);
    }

    public void createNative(Context context, ViewGroup viewGroup, int layoutResID, OnNativeAdsCallBack onNativeAdsCallBack) {
        createNative(context, viewGroup, layoutResID, true, onNativeAdsCallBack);
    }

    public void createNativeForBanner(Context context, ViewGroup viewGroup, int layoutResID, OnNativeAdsCallBack onNativeAdsCallBack) {
        createNativeForBanner(context, viewGroup, layoutResID, false, onNativeAdsCallBack);
    }

    public void createNativeForFullscreen(Context context, ViewGroup viewGroup, OnNativeAdsCallBack onNativeAdsCallBack) {
        // Uses fixed layout and style arguments with the icon flag false, so no layout id is taken
        // from the caller.
        createNativeAdIfAllowed(context, viewGroup, 3, 1, false, onNativeAdsCallBack);
    }

    public void createNativeForDetails(Context context, ViewGroup viewGroup, int layoutResID) {
        createNativeForDetails(context, viewGroup, layoutResID, null);
    }

    public void createNativeForDetails(Context context, ViewGroup viewGroup, int layoutResID, OnNativeAdsCallBack onNativeAdsCallBack) {
        createNativeForDetails(context, viewGroup, layoutResID, true, onNativeAdsCallBack);
    }

    //创建自适应原生
    public void createNative(Context context, ViewGroup viewGroup, int layoutResID, boolean isShowIcon, OnNativeAdsCallBack onNativeAdsCallBack) {
        // isShowIcon is handed to createNativeAdIfAllowed as its needHideIcon argument; the short
        // createNative and createNativeForDetails overloads pass true here.
        createNativeAdIfAllowed(context, viewGroup, layoutResID,
                NATIVE_ADS_SMALL_TYPE, isShowIcon, onNativeAdsCallBack);
    }

    public void createNativeForBanner(Context context, ViewGroup viewGroup, int layoutResID, boolean isShowIcon, OnNativeAdsCallBack onNativeAdsCallBack) {
        // Style 3 is used for banner placement; the short overloads pass false for the icon flag.
        createNativeAdIfAllowed(context, viewGroup, layoutResID,
                3, isShowIcon, onNativeAdsCallBack);
    }

    public void createNativeForDetails(Context context, ViewGroup viewGroup, int layoutResID, boolean isShowIcon, OnNativeAdsCallBack onNativeAdsCallBack) {
        // Style 2, the value of NATIVE_ADS_MEDIUM_TYPE_2.
        createNativeAdIfAllowed(context, viewGroup, layoutResID,
                2, isShowIcon, onNativeAdsCallBack);
    }

    public void createRandomNative(Context context, ViewGroup viewGroup) {
        createRandomNative(context, viewGroup, null, null);
    }

    public void createRandomNative(Context context, ViewGroup viewGroup, OnNativeAdsCallBack onNativeAdsCallBack, OnBannerAdsCallBack onBannerAdsCallBack) {
        // The first call picks 0 or 1 at random. Each call then builds the picked kind and stores
        // the other, so the kinds alternate: starting at 1 gives large banner, native, large
        // banner.
        if (randomAdTypeState == Integer.MIN_VALUE) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            int value = random.nextInt(2);
            randomAdTypeState = value;
        }
        if (randomAdTypeState == 0) {
            //NativeAd
            createNative(context, viewGroup, 1, onNativeAdsCallBack);
            randomAdTypeState = 1;
        } else {
            //LargeBanner
            createLargeBanner(context, viewGroup, false, onBannerAdsCallBack);
            randomAdTypeState = 0;
        }
    }

    /**
     * Each call builds a new RewardedVideoAdCreator and starts loading. The listener gets the ad
     * or the error, and no remove-ads or purchase check is made here.
     */
    public void createRewardedAd(Context context, RewardedVideoAdCreator.OnLoadRewardedAdListener onLoadRewardedAdListener) {
        new RewardedVideoAdCreator(context, false,
                onLoadRewardedAdListener).createQualityRewardedVideoAd();
    }

    /**
     * Same as createRewardedAd but with true as the creator's second argument.
     */
    public void createGameRewardedAd(Context context, RewardedVideoAdCreator.OnLoadRewardedAdListener onLoadRewardedAdListener) {
        new RewardedVideoAdCreator(context, true,
                onLoadRewardedAdListener).createQualityRewardedVideoAd();
    }

    /**
     * Loads into slot REWARD_INTERSTITIAL_AD_TYPE unless ads are removed or purchased; unlike the
     * other interstitial loaders it leaves mAdShowInterval alone.
     */
    public void createRewardInterstitialAd(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (!PromotionSDK.isRemoveAds(applicationContext) && !PromotionSDK.isPurchased(applicationContext)) {
            interstitialAdManager.loadAd(context, 2, REWARD_INTERSTITIAL_AD_TYPE);
        }
    }

    //创建激励视频（带获取金币、移除广告升级）的对话框
    public void showRewordedAdDialog(@NonNull FragmentActivity activity,
                                     OnRewardVideoCallBack onRewardVideoCallBack) {
        // null and true make this the remove-ads purchase dialog: 50 coins and the is_remove_ads
        // flag, hidden once ads are removed.
        showRewardedVideoDialog(activity, null, true, onRewardVideoCallBack);
    }

    //创建激励视频（带获取金币、解锁功能）的对话框
    public void showUnlockRewordedAdDialog(@NonNull FragmentActivity activity, @NonNull UnlockParam unlockParam,
                                           OnRewardVideoCallBack onRewardVideoCallBack) {
        // In the unlock dialog, price and default balance come from unlockParam, and it still
        // shows when ads are removed.
        showRewardedVideoDialog(activity, unlockParam, false, onRewardVideoCallBack);
    }

    public AdSize getAdaptiveAdSize(Context context) {
        return BannerAdManager.getAdaptiveAdSize(context);
    }

    /**
     * Returns {width, height} in pixels for the adaptive size; the large and medium rectangle
     * variants below do the same for their fixed sizes.
     */
    public int[] getAdaptiveBannerSizePixels(Context context) {
        AdSize getAdaptiveAdSize = BannerAdManager.getAdaptiveAdSize(context);
        int[] array = new int[2];
        array[0] = getAdaptiveAdSize.getWidthInPixels(context);
        array[1] = getAdaptiveAdSize.getHeightInPixels(context);
        return array;
    }

    public int[] getLargeBannerSizePixels(Context context) {
        AdSize getAdaptiveAdSize = new AdSize(AdSize.FULL_WIDTH, 250);
        int[] array = new int[2];
        array[0] = getAdaptiveAdSize.getWidthInPixels(context);
        array[1] = getAdaptiveAdSize.getHeightInPixels(context);
        return array;
    }

    public int[] getLargeRectangleBannerSizePixels(Context context) {
        AdSize getAdaptiveAdSize = AdSize.MEDIUM_RECTANGLE;
        int[] array = new int[2];
        array[0] = getAdaptiveAdSize.getWidthInPixels(context);
        array[1] = getAdaptiveAdSize.getHeightInPixels(context);
        return array;
    }

    //创建中等尺寸的Banner
    public AdView createLargeRectangleBanner(Context context, ViewGroup viewGroup, @ColorInt int i) {
        return createLargeRectangleBanner(context, viewGroup, i, null);
    }

    public AdView createLargeRectangleBanner(Context context, ViewGroup viewGroup, @ColorInt int i, OnBannerAdsCallBack onBannerAdsCallBack) {
        return createLargeRectangleBanner(context, viewGroup, i, false, onBannerAdsCallBack);
    }

    /**
     * Medium rectangle size; like createLargeBanner, no remove-ads or purchase check is made.
     */
    public AdView createLargeRectangleBanner(Context context, ViewGroup viewGroup, @ColorInt int i, boolean z, OnBannerAdsCallBack onBannerAdsCallBack) {
        return BannerAdManager.createBannerAd(context, viewGroup, i,
                2, AdSize.MEDIUM_RECTANGLE, z, onBannerAdsCallBack);
    }

    public boolean isLaunchInterstitialAdLoading() {
        return interstitialAdManager.isAdLoading(2);
    }

    public boolean isLaunchInterstitialAdLoaded() {
        return interstitialAdManager.isAdLoaded(2);
    }

    public boolean isGameInterstitialAdLoading() {
        return interstitialAdManager.isAdLoading(1);
    }

    public boolean isGameInterstitialAdLoaded() {
        return interstitialAdManager.isAdLoaded(1);
    }

    public boolean isInterstitialAdLoading() {
        return interstitialAdManager.isAdLoading(0);
    }

    public boolean isInterstitialAdLoaded() {
        return interstitialAdManager.isAdLoaded(0);
    }

    public boolean isRewardInterstitialAdLoading() {
        return interstitialAdManager.isAdLoading(REWARD_INTERSTITIAL_AD_TYPE);
    }

    public boolean isRewardInterstitialAdLoaded() {
        return interstitialAdManager.isAdLoaded(REWARD_INTERSTITIAL_AD_TYPE);
    }

    public boolean showInterstitialAd(Activity activity) {
        return showInterstitialAd(activity, null);
    }

    //按照间隔显示广告
    public boolean showInterstitialAd(Activity activity, OnAdCallback onAdCallback) {
        // mAdShowInterval must be nonzero before this runs, since the modulo would throw
        // ArithmeticException.
        if (PromotionSDK.isRemoveAds(activity) || PromotionSDK.isPurchased(activity.getApplicationContext()))
            return false;

        boolean isShow = false;
        if (isInterstitialAdLoaded()) {
            // Shows only when the counter sits on a multiple of the interval; otherwise the call
            // just counts.
            if (mCount % mAdShowInterval == 0) {
                interstitialAdManager.showAd(activity, 0, onAdCallback);
                isShow = true;
                mCount = ++mAdShowInterval + 1;
            } else {
                mCount++;
            }
        } else {
            // With no ad ready, the counter advances only while the remainder is between 1 and
            // interval minus 2; otherwise it parks at the interval. The first call after an ad
            // loads then shows it: with interval 4, 1→2, 2→3, 3→4, then it stays 4.
            if (mCount % mAdShowInterval < mAdShowInterval - 1
                    && mCount % mAdShowInterval != 0) {
                mCount++;
            } else {
                mCount = mAdShowInterval;
            }
        }
        return isShow;
    }

    public boolean showInterstitialAdNow(Activity activity) {
        return showInterstitialAdNow(activity, null);
    }

    /**
     * Ignores the counter: shows the slot-0 ad whenever one is loaded and leaves mCount unchanged.
     */
    public boolean showInterstitialAdNow(Activity activity, OnAdCallback onAdCallback) {
        if (PromotionSDK.isRemoveAds(activity) || PromotionSDK.isPurchased(activity.getApplicationContext()))
            return false;
        if (isInterstitialAdLoaded()) {
            interstitialAdManager.showAd(activity, 0, onAdCallback);
            return true;
        }
        return false;
    }

    //Show the interstitial advertisement displayed when the app was launched
    public boolean showLaunchInterstitialAd(Activity activity) {
        if (PromotionSDK.isRemoveAds(activity) || PromotionSDK.isPurchased(activity.getApplicationContext()))
            return false;
        boolean isShow = false;
        if (isLaunchInterstitialAdLoaded()) {
            interstitialAdManager.showAd(activity, 2, null);
            // Sets the counter to two below the interval so the regular interstitial does not
            // follow right away. With interval 4 it becomes 2, and showInterstitialAd then counts
            // 2→3→4 and shows on the third call.
            mCount = mAdShowInterval - 2;
            isShow = true;
        }
        return isShow;
    }


    /**
     * Shows the reward interstitial whenever it is loaded, independent of the counter.
     */
    public boolean showRewardInterstitialAd(Activity activity, OnAdCallback onAdCallback) {
        if (PromotionSDK.isRemoveAds(activity) || PromotionSDK.isPurchased(activity.getApplicationContext()))
            return false;

        if (isRewardInterstitialAdLoaded()) {
            interstitialAdManager.showAd(activity, REWARD_INTERSTITIAL_AD_TYPE, onAdCallback);
            return true;
        }
        return false;
    }

    public void reduceCount() {
        // A zero interval is skipped so the modulo below cannot divide by zero.
        if (mAdShowInterval != 0) {
            // When the counter is on a multiple of the interval or one below it, it is pulled back
            // to interval minus 2. With interval 4, mCount 3 or 4 becomes 2, while 1 or 2 stays.
            if (mAdShowInterval - mCount % mAdShowInterval < 2
                    || mCount % mAdShowInterval == 0) {
                mCount = mAdShowInterval - 2;
            }
        }
    }

    //自定义加载适应原生
    public void loadNativeAds(Context context, @IntRange(from = 1L, to = 5L) int numAds, @NonNull NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
        loadNativeAds(context, 0, numAds, onNativeAdLoadedListener);
    }

    /**
     * No remove-ads or purchase check is made; the shorter overload passes style 0.
     */
    public void loadNativeAds(Context context, int adTypeStyle, @IntRange(from = 1L, to = 5L) int numAds, @NonNull NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
        NativeAdLoader.loadMultipleNativeAds(context, adTypeStyle, numAds, onNativeAdLoadedListener);
    }

    //填充自定义数据
    public void fillDataForNativeAdView(Context context, NativeAdView nativeAdView, NativeAd nativeAd, boolean isShowIcon) {
        NativeAdLoader.populateNativeAdView(context, nativeAdView, nativeAd, isShowIcon);
    }

    /**
     * Drops the interstitial manager and the exit layout, then clears the singleton so the next
     * getInstance call builds a fresh helper.
     */
    public void destroy() {
        interstitialAdManager = null;
        destroyExitAds();
        instance = null;
    }
}
