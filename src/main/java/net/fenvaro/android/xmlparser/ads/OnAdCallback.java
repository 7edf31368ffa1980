/*
 * The single callback that InterstitialAdManager.showAd uses both when an ad closes and when there
 * is nothing to show.
 */
package net.fenvaro.android.xmlparser.ads;

/** Told once a full-screen ad has closed, or could not be shown. */
public interface OnAdCallback {
    void onAdClosed();
}
