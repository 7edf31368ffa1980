/*
 * Builds AdView banners, adds them to a container and loads them with a fallback chain. The kind
 * chooses a family of unit ids, and the level chooses the low, common or high id within it. Each
 * failed load puts a fresh AdView one level lower in place of the failed one. At level 0 the
 * callback hears the error. Only the first AdView is returned to the caller, so later replacements
 * can be reached only through the container.
 */
package net.fenvaro.android.xmlparser.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import net.fenvaro.android.xmlparser.Constants;
import net.fenvaro.android.xmlparser.OnBannerAdsCallBack;

/** Creates banners into a container; a failed load is retried one tier lower (2, 1, 0). */
public class BannerAdManager {

    public static AdSize getAdaptiveAdSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts pixels to dp; for example, 1080 px at density 2.75 gives 392 dp after the int
        // cast truncates.
        return getAdaptiveAdSizeWithWidth(context, (int) (dm.widthPixels / dm.density));
    }

    public static AdSize getAdaptiveAdSizeWithWidth(Context context, int widthDp) {
        // The height follows the current orientation, so a banner sized before a rotation keeps
        // its old size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }

    /** kind: 0 regular, 1 game, 2 large, 3 exit. */
    private static String adUnitId(int kind, int level) {
        // Any kind other than 1, 2 or 3 falls to the regular banner units.
        switch (kind) {
            case 1:
                return AdUnits.byLevel(level, Constants.BANNER_GAME_LOW, Constants.BANNER_GAME_COMMON, Constants.BANNER_GAME_HIGH);
            case 2:
                return AdUnits.byLevel(level, Constants.BANNER_LARGE_LOW, Constants.BANNER_LARGE_COMMON, Constants.BANNER_LARGE_HIGH);
            case 3:
                return AdUnits.byLevel(level, Constants.BANNER_LARGE_EXIT_LOW, Constants.BANNER_LARGE_EXIT_COMMON, Constants.BANNER_LARGE_EXIT_HIGH);
            default:
                return AdUnits.byLevel(level, Constants.BANNER_LOW, Constants.BANNER_COMMON, Constants.BANNER_HIGH);
        }
    }

    /**
     * Adds a banner of adSize to viewGroup and starts its load. bgColor -1 leaves the background
     * alone; keepViews false empties the container first.
     */
    public static AdView createBannerAd(Context context, ViewGroup viewGroup, int bgColor, int kind,
                                        AdSize adSize, boolean keepViews, OnBannerAdsCallBack callBack) {
        // With no container there is no view and no load, and the callback is never called.
        if (viewGroup == null) {
            return null;
        }
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        if (bgColor != -1) {
            adView.setBackgroundColor(bgColor);
        }
        if (!keepViews) {
            // Emptying first keeps a repeated call from stacking banners in the same container.
            viewGroup.removeAllViews();
        }
        viewGroup.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        load(adView, kind, 2, callBack);
        return adView;
    }

    private static void load(AdView adView, int kind, int level, OnBannerAdsCallBack callBack) {
        // An AdView's unit id can be set only once, which is why a retry builds a new view instead
        // of setting the id again on this one.
        adView.setAdUnitId(adUnitId(kind, level));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (callBack != null) {
                    callBack.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Level 2 fails and a replacement loads at level 1, then at level 0; only a
                // failure at level 0 reaches the callback.
                if (level > 0) {
                    load(replaceView(adView), kind, level - 1, callBack);
                } else if (callBack != null) {
                    callBack.onAdFailedToLoad(loadAdError);
                }
            }
        });
        Bundle extras = new Bundle();
        // The npa=1 extra passed through AdMobAdapter asks AdMob for non-personalized ads.
        extras.putString("npa", "1");
        adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    /** Puts a new banner of the same size and background in place of old, which is destroyed. */
    private static AdView replaceView(AdView old) {
        AdView fresh = new AdView(old.getContext());
        // Only the size and background are copied to the new view; any other setting on the old
        // view is lost.
        fresh.setAdSize(old.getAdSize());
        fresh.setBackground(old.getBackground());
        ViewGroup parent = (ViewGroup) old.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(old);
            ViewGroup.LayoutParams lp = old.getLayoutParams();
            parent.removeView(old);
            // Reusing the old index and layout params keeps the banner in the same place among its
            // siblings.
            parent.addView(fresh, index, lp);
        }
        // The old view is destroyed only after it has left the container.
        old.destroy();
        // Callers hold only the first view, so this one is destroyed when its container drops it.
        fresh.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                fresh.destroy();
            }
        });
        return fresh;
    }
}
