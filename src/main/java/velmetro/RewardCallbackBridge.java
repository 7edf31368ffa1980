/*
 * Eight static methods, one per reward event, each with an empty body. OnRewardVideoCallBack
 * forwards its events here, so a forwarded event has no effect and the callback receives nothing
 * back.
 */
package velmetro;

import com.fenvaro.promotion.puzzle.OnRewardVideoCallBack;

/**
 * Default no-op implementations of the reward video callback methods.
 */
public final class RewardCallbackBridge {

    public static void dispatchRewarded(OnRewardVideoCallBack callback) {
    }


    public static void dispatchLeftApplication(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchDismiss(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchVideoLoaded(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchVideoFailedToLoad(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchVideoStarted(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchVideoOpened(final OnRewardVideoCallBack callback) {
    }

    public static void dispatchVideoClosed(final OnRewardVideoCallBack callback) {
    }
}
