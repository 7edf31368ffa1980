/*
 * Native ad listener; onContentAdLoaded is the one event that hands over the built NativeAdView.
 */
package net.fenvaro.android.xmlparser;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;

public interface OnNativeAdsCallBack {

    void onCloseClick();

    void onContentAdLoaded(NativeAdView nativeAdView);
    void onAdsLoadFail(LoadAdError loadAdError);
    void onAdsLoadSuccess();

}
