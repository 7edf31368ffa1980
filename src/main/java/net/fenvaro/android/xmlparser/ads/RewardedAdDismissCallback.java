/*
 * Reacts to a rewarded ad closing by notifying the caller's callback. If the activity still
 * exists, it reopens the coin dialog with the listener's saved arguments, and the dialog re-reads
 * the stored balance.
 */
package net.fenvaro.android.xmlparser.ads;

import com.google.android.gms.ads.FullScreenContentCallback;

class RewardedAdDismissCallback extends FullScreenContentCallback {
    public final RewardedAdLoadListener listener;

    public RewardedAdDismissCallback(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        if (listener.callback != null) {
            listener.callback.onRewardedVideoAdClosed();
        }
        if (listener.activityRef.get() != null) {
            AdHelper.reopenRewardedVideoDialog(listener.adHelper,
                    listener.activityRef.get(), listener.param,
                    listener.fromRemoveAds, listener.callback);
        }
    }
}
