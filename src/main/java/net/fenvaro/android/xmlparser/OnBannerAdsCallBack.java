package net.fenvaro.android.xmlparser;

import com.google.android.gms.ads.LoadAdError;

/** Banner load events; both default to nothing, so callers override what they need. */
public class OnBannerAdsCallBack {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
