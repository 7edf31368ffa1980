/*
 * Keeps at most one app-open ad and shows it whenever the app returns to the foreground. The
 * constructor registers the manager for activity lifecycle callbacks. Those callbacks count
 * started activities, and a rise from zero counts as a return to the foreground. loadAd allows one
 * load at a time and, when a load fails, retries at levels 2, then 1, then 0. showAppOpenAd takes
 * the held ad and clears the field, so each loaded ad is shown only once. Dismissal or a failed
 * show clears the showing flag and starts the next load.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import net.fenvaro.android.xmlparser.Constants;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

/**
 * Keeps one app-open ad. It is shown when the app comes back to the foreground, except over the
 * launch screen (which shows it itself) and right after the app sent the user to a system screen
 * (skipNextShow).
 */
public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks {

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * 4 * 3600 * 1000 = 14,400,000 ms, which is four hours; isAdAvailable treats an older ad as
     * absent, and that lets loadAd fetch a replacement.
     */
    private static final long MAX_AGE_MS = 4 * 3600 * 1000L;

    private final Application application;
    private AppOpenAd appOpenAd;
    private long loadTime;
    /**
     * Cleared in both load callbacks before any retry, so the recursive loadAd call is not stopped
     * by its own guard.
     */
    private boolean loading;
    /**
     * True from handing the ad to show until it is dismissed or fails; while set, both
     * showAppOpenAd and the foreground check in onActivityStarted refuse a second show.
     */
    private boolean showing;
    private boolean excludeLaunchActivity = true;
    private boolean skipNextShow;
    /**
     * Number of activities between onStart and onStop; zero means no activity of the app is
     * visible.
     */
    private int startedCount;
    /**
     * The last started or resumed activity; it is cleared when that activity is destroyed, so a
     * finished activity is not held.
     */
    private Activity currentActivity;

    public AppOpenAdManager(Application application) {
        this.application = application;
        // Registering here ties the manager to the application's lifetime;
        // AbstractApplication.initAppOpenAd creates at most one manager, so callbacks are
        // registered once.
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isAdLoading() {
        return loading;
    }

    public boolean isAdAvailable() {
        // An ad loaded five hours ago gives false here, although appOpenAd stays non-null until a
        // new load overwrites it.
        return appOpenAd != null && System.currentTimeMillis() - loadTime < MAX_AGE_MS;
    }

    public void loadAd() {
        loadAd(2);
    }

    private void loadAd(int level) {
        // Returns early while a load runs, when a fresh ad is held, or when PromotionSDK reports
        // ads removed or purchased, so repeated calls are harmless.
        if (loading || isAdAvailable() || PromotionSDK.isRemoveAds(application) || PromotionSDK.isPurchased(application)) {
            return;
        }
        loading = true;
        AppOpenAd.load(application, AdUnits.byLevel(level, Constants.APP_OPEN_AD_LOW, Constants.APP_OPEN_AD_COMMON, Constants.APP_OPEN_AD_HIGH),
                new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        loading = false;
                        appOpenAd = ad;
                        loadTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loading = false;
                        // Failure chain: level 2 fails and level 1 is tried, then level 0; a
                        // failure at level 0 ends the chain and leaves no ad.
                        if (level > 0) {
                            loadAd(level - 1);
                        }
                    }
                });
    }

    /** Shows the ad if one is ready; the listener hears when it is over, or at once if none is shown. */
    public void showAppOpenAd(@NonNull Activity activity, @Nullable OnShowAdCompleteListener listener) {
        // Every reason for not showing still calls the listener at once, so a caller waiting to go
        // on is not left waiting.
        if (showing || !isAdAvailable() || (excludeLaunchActivity && activity instanceof AbstractLaunchActivity)) {
            if (listener != null) {
                listener.onShowAdComplete();
            }
            // A reload starts only when there is no usable ad; when the show is blocked only by
            // showing or by the launch-screen rule, the held ad is kept.
            if (!isAdAvailable()) {
                loadAd();
            }
            return;
        }
        AppOpenAd ad = appOpenAd;
        // Cleared before the show, so the same ad can never be shown twice and isAdAvailable is
        // false while it is on screen.
        appOpenAd = null;
        showing = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                showing = false;
                if (listener != null) {
                    listener.onShowAdComplete();
                }
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                showing = false;
                if (listener != null) {
                    listener.onShowAdComplete();
                }
                loadAd();
            }
        });
        ad.show(activity);
    }

    public void addLaunchActivityToExcludeList() {
        excludeLaunchActivity = true;
    }

    public void removeLaunchActivityFromExcludeList() {
        excludeLaunchActivity = false;
    }

    /** The next return to the foreground shows no ad. */
    public void skipNextShow() {
        skipNextShow = true;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
        // The postfix ++ compares the old count; if it was 0 the condition holds and the count
        // becomes 1, while a second activity starting sees 1 and shows nothing. A launch activity
        // is always skipped here, whatever excludeLaunchActivity says.
        if (startedCount++ == 0 && !showing) {
            if (skipNextShow) {
                skipNextShow = false;
            } else if (!(activity instanceof AbstractLaunchActivity)) {
                showAppOpenAd(activity, null);
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Keeps the count from going below zero when a stop arrives without a matching start, for
        // example for an activity that was started before registration.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
