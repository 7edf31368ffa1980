/*
 * Offers a static hook for rewarded-ad load failures; its body takes no action.
 */
package net.fenvaro.android.xmlparser.ads;

import com.google.android.gms.ads.LoadAdError;

public final class RewardedAdHelper {
    public static void onRewardedLoadFailed(RewardedVideoAdCreator.OnLoadRewardedAdListener listener, LoadAdError loadAdError) {
    }
}
