/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
