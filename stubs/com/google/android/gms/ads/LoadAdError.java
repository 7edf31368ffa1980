/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
