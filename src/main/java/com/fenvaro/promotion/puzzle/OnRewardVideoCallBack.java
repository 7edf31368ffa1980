/*
 * Declares nine abstract callbacks with no defaults, so any implementer, such as one passed to
 * AdPuzzle.showRewardVideo, must supply all nine even when it ignores most of them.
 */
package com.fenvaro.promotion.puzzle;

/**
 * Events of a rewarded video and of the coin dialog around it.
 * net.fenvaro.android.xmlparser.OnRewardVideoCallBack gives every method but
 * onSuccessRemoveVideo an empty default.
 */
public interface OnRewardVideoCallBack {
    void onRewarded();

    void onDismiss();

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad();

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    /** Coins were spent: ads are removed, or the feature is unlocked. */
    void onSuccessRemoveVideo();
}
