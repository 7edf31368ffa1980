/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served by any registry here).
 * Only the members the project calls; loads answer through the registered callbacks.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Posts the stand-in's answers to the main thread, as the real SDK delivers its callbacks. */
public final class StandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }
}
