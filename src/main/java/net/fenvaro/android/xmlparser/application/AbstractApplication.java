/*
 * Base Application class that stores itself in a static field in onCreate, so getApplication works
 * from anywhere afterwards. It creates the AppOpenAdManager lazily through initAppOpenAd. store
 * and isAdsMuted return constants that subclasses can override.
 */
package net.fenvaro.android.xmlparser.application;

import android.app.Application;

import net.fenvaro.android.xmlparser.ads.AppOpenAdManager;

/**
 * Base of the app's Application: keeps the running instance for the SDK and the app, and owns the
 * app-open ad manager.
 */
public abstract class AbstractApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static AbstractApplication sApplication;

    private AppOpenAdManager mAppOpenAdManager;

    public static AbstractApplication getApplication() {
        return sApplication;
    }

    /**
     * Entry {@code index} of the SDK's hidden string table. The table is not part of this build, so
     * the entry is answered by its own key.
     */
    public static String get(int index) {
        // Returns the decimal text of index, so 7 gives "7".
        return String.valueOf(index);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    /** The store the app is published in: 0 for the default store. */
    public int store() {
        return 0;
    }

    public boolean isAdsMuted() {
        return false;
    }

    public void initAppOpenAd(Application application) {
        // The null check keeps repeated calls from building and registering a second manager.
        if (mAppOpenAdManager == null) {
            mAppOpenAdManager = new AppOpenAdManager(application);
        }
    }

    public AppOpenAdManager getAppOpenAdManager() {
        return mAppOpenAdManager;
    }
}
