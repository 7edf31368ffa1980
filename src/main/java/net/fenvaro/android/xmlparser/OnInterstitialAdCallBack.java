/*
 * Adapter for interstitial ad events where every hook defaults to empty; subclasses must implement
 * getInterstitialAd to receive the ad object.
 */
package net.fenvaro.android.xmlparser;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class OnInterstitialAdCallBack {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public abstract void getInterstitialAd(InterstitialAd interstitialAd);
}
