/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
