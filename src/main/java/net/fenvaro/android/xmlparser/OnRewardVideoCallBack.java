/*
 * Implements the puzzle reward callback by forwarding each of its eight methods to the matching
 * RewardCallbackBridge dispatch method with this instance. The bridge methods do nothing, so
 * events have no effect unless a subclass overrides the method it needs. Several names differ
 * between the two: onDismiss maps to dispatchDismiss, and onRewardedVideoAdLeftApplication maps to
 * dispatchLeftApplication.
 */
package net.fenvaro.android.xmlparser;

import velmetro.RewardCallbackBridge;

/**
 * Reward video callback whose methods default to the shared no-op implementations.
 */
public abstract class OnRewardVideoCallBack implements com.fenvaro.promotion.puzzle.OnRewardVideoCallBack {

    @Override
    public void onRewarded() {
        RewardCallbackBridge.dispatchRewarded(this);
    }

    @Override
    public void onDismiss() {
        RewardCallbackBridge.dispatchDismiss(this);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        RewardCallbackBridge.dispatchLeftApplication(this);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        RewardCallbackBridge.dispatchVideoClosed(this);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad() {
        RewardCallbackBridge.dispatchVideoFailedToLoad(this);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        RewardCallbackBridge.dispatchVideoLoaded(this);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        RewardCallbackBridge.dispatchVideoOpened(this);
    }

    @Override
    public void onRewardedVideoStarted() {
        RewardCallbackBridge.dispatchVideoStarted(this);
    }
}
