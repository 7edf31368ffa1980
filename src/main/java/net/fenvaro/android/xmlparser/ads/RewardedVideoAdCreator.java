/*
 * Loads one RewardedAd for either the game or the regular unit family. The load starts at level 2,
 * and each failure tries the next lower level. The listener hears either the loaded ad or the
 * error from level 0. No state is kept between loads.
 */
package net.fenvaro.android.xmlparser.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.fenvaro.android.xmlparser.Constants;

/** Loads one rewarded video, trying the high tier first and falling back to common, then low. */
public class RewardedVideoAdCreator {

    public interface OnLoadRewardedAdListener {
        void onRewardedAdFailedToLoad(LoadAdError loadAdError);

        void onRewardedAdLoaded(RewardedAd rewardedAd);
    }

    private final Context context;
    private final boolean game;
    private final OnLoadRewardedAdListener listener;

    public RewardedVideoAdCreator(Context context, boolean game, OnLoadRewardedAdListener listener) {
        // The application context is kept, so this creator does not hold an activity.
        this.context = context.getApplicationContext();
        this.game = game;
        this.listener = listener;
    }

    public void createQualityRewardedVideoAd() {
        // Nothing tracks a load in flight, so two calls start two chains and the listener may hear
        // twice.
        load(2);
    }

    private void load(int level) {
        // The game flag only switches the unit family; the level picks among its low, common and
        // high ids.
        String adUnitId = game
                ? AdUnits.byLevel(level, Constants.VIDEO_GAME_LOW, Constants.VIDEO_GAME_COMMON, Constants.VIDEO_GAME_HIGH)
                : AdUnits.byLevel(level, Constants.VIDEO_LOW, Constants.VIDEO_COMMON, Constants.VIDEO_HIGH);
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                if (listener != null) {
                    listener.onRewardedAdLoaded(rewardedAd);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Only a failure at level 0 reaches the listener; earlier failures retry quietly.
                if (level > 0) {
                    load(level - 1);
                } else if (listener != null) {
                    listener.onRewardedAdFailedToLoad(loadAdError);
                }
            }
        });
    }
}
