/*
 * Holds one InterstitialAd per slot and tracks per slot whether a load is running. The two arrays
 * are indexed by slot, so a slot outside 0..3 throws. A load that fails retries one level lower
 * until level 0, and a successful load fills the slot. showAd empties the slot before showing.
 * After dismissal the slot reloads from level 2.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.fenvaro.android.xmlparser.Constants;

/**
 * One interstitial per slot (0 regular, 1 game, 2 launch, 3 reward). A failed load is retried one
 * tier lower (2, then 1, then 0). A shown ad is used up.
 */
public class InterstitialAdManager {
    private static final int SLOTS = 4;
    private final InterstitialAd[] ads = new InterstitialAd[SLOTS];
    private final boolean[] loading = new boolean[SLOTS];

    private static String adUnitId(int level, int slot) {
        switch (slot) {
            case 1:
                return AdUnits.byLevel(level, Constants.INTERSTITIAL_GAME_LOW, Constants.INTERSTITIAL_GAME_COMMON, Constants.INTERSTITIAL_GAME_HIGH);
            case 2:
                return AdUnits.byLevel(level, Constants.INTERSTITIAL_LOW_LAUNCH, Constants.INTERSTITIAL_COMMON_LAUNCH, Constants.INTERSTITIAL_HIGH_LAUNCH);
            case 3:
                return AdUnits.byLevel(level, Constants.INTERSTITIAL_REWARD_LOW, Constants.INTERSTITIAL_REWARD_COMMON, Constants.INTERSTITIAL_REWARD_HIGH);
            default:
                return AdUnits.byLevel(level, Constants.INTERSTITIAL_LOW, Constants.INTERSTITIAL_COMMON, Constants.INTERSTITIAL_HIGH);
        }
    }

    public void loadAd(Context context, int level, int slot) {
        // Skips the call when the slot already has an ad or a load is running, so callers may call
        // this freely.
        if (loading[slot] || ads[slot] != null) {
            return;
        }
        loading[slot] = true;
        // The application context is kept so the load callback and any retry do not hold the
        // calling activity.
        final Context appContext = context.getApplicationContext();
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        InterstitialAd.load(appContext, adUnitId(level, slot), request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                loading[slot] = false;
                ads[slot] = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                loading[slot] = false;
                // Level 2 fails and level 1 is tried, then level 0; the load flag was cleared just
                // before, so the retry passes the guard.
                if (level > 0) {
                    loadAd(appContext, level - 1, slot);
                }
            }
        });
    }

    public boolean isAdLoading(int slot) {
        return loading[slot];
    }

    public boolean isAdLoaded(int slot) {
        return ads[slot] != null;
    }

    /**
     * Shows the slot's ad; the callback hears onAdClosed when it is dismissed or fails to show.
     * The slot is loaded again afterwards.
     */
    public void showAd(Activity activity, int slot, OnAdCallback callback) {
        InterstitialAd ad = ads[slot];
        // With nothing loaded the callback hears onAdClosed at once, so the caller's flow goes on.
        if (ad == null) {
            if (callback != null) {
                callback.onAdClosed();
            }
            return;
        }
        // The slot is emptied before show, so isAdLoaded turns false and a new load can start.
        ads[slot] = null;
        final Context appContext = activity.getApplicationContext();
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (callback != null) {
                    callback.onAdClosed();
                }
                // The reload starts again at the top level, 2.
                loadAd(appContext, 2, slot);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        });
        ad.show(activity);
    }
}
