/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
