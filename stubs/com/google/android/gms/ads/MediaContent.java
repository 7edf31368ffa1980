/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads;

public class MediaContent {
    /**
     * Always 16:9 here; the real one reports the media's own ratio.
     */
    public float getAspectRatio() {
        return 16f / 9f;
    }
}
