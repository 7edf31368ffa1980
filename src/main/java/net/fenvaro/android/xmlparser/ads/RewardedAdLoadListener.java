/*
 * Receives the outcome of a rewarded ad load started from AdHelper's coin dialog. Either way it
 * first dismisses the loading dialog. If the activity still exists and the user has not cancelled,
 * a failure shows a toast and reopens the coin dialog. A success shows the ad with
 * RewardedAdDismissCallback attached and grants coins when the reward is earned. The fields are
 * public so that callback can reopen the dialog with them.
 */
package net.fenvaro.android.xmlparser.ads;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenvaro.promotion.puzzle.OnRewardVideoCallBack;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fenvaro.android.xmlparser.SharePareUtils;
import net.fenvaro.android.xmlparser.param.UnlockParam;
import net.fenvaro.android.xmlparser.widget.dialog.CommonDialog;
import net.fenvaro.promotionsdk.R;

class RewardedAdLoadListener implements RewardedVideoAdCreator.OnLoadRewardedAdListener {
    public final AdHelper adHelper;
    public final WeakReference<CommonDialog> dialogRef;
    public final WeakReference<FragmentActivity> activityRef;
    public final AtomicBoolean cancelled;
    public final OnRewardVideoCallBack callback;
    public final UnlockParam param;
    public final boolean fromRemoveAds;
    public final int coins;
    public final Context context;

    public RewardedAdLoadListener(
            AdHelper adHelper,
            WeakReference<CommonDialog> dialogRef,
            WeakReference<FragmentActivity> activityRef,
            AtomicBoolean cancelled,
            OnRewardVideoCallBack callback,
            UnlockParam param,
            boolean fromRemoveAds,
            int coins,
            Context context) {
        this.adHelper = adHelper;
        this.dialogRef = dialogRef;
        this.activityRef = activityRef;
        this.cancelled = cancelled;
        this.callback = callback;
        this.param = param;
        this.fromRemoveAds = fromRemoveAds;
        this.coins = coins;
        this.context = context;
    }

    /**
     * Stores the balance captured when the dialog opened plus 10, so 5 becomes 15; any change made
     * to the stored balance since then is replaced.
     */
    private static void grantReward(int systemCoins, Context context,
                                    OnRewardVideoCallBack callBack, RewardItem rewardItem) {
        SharePareUtils.setParam(context, "ads_coins", systemCoins + 10);
        if (callBack != null) {
            callBack.onRewarded();
        }
    }


    @Override
    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
        if (dialogRef.get() != null) {
            dialogRef.get().dismissAllowingStateLoss();
        }
        // A cancelled load stays silent, with no toast and no dialog; the loading dialog is still
        // dismissed above.
        if (activityRef.get() != null && !cancelled.get()) {
            Toast.makeText(activityRef.get(),
                    activityRef.get().getString(R.string.fenvaro_fail_to_load),
                    Toast.LENGTH_SHORT).show();
            AdHelper.reopenRewardedVideoDialog(adHelper,
                    activityRef.get(), param, fromRemoveAds, callback);
        }
    }

    @Override
    public void onRewardedAdLoaded(RewardedAd rewardedAd) {
        if (dialogRef.get() != null) {
            dialogRef.get().dismissAllowingStateLoss();
        }
        if (activityRef.get() != null && !cancelled.get()) {
            // Attached before show so that closing the ad notifies the caller and reopens the coin
            // dialog.
            rewardedAd.setFullScreenContentCallback(new RewardedAdDismissCallback(this));
            rewardedAd.show(activityRef.get(), rewardItem ->
                    grantReward(coins, context, callback, rewardItem));
        }
    }
}
