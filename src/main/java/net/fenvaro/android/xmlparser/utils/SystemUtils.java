/*
 * Holds screen and locale facts as static state, plus a few helpers. SCREEN_WIDTH and
 * SCREEN_HEIGHT start from the system display metrics when the class loads. initData, given a
 * context, overwrites them and ViewUtils.screenHeight with that context's metrics, so values read
 * before it runs can differ from the app's display. The other methods are stateless reads, except
 * notifyAppOpenAd, which reaches the application's ad manager.
 */
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.application.AbstractApplication;

/** Screen and system facts the SDK and the app read. */
public class SystemUtils {
    /**
     * Resources.getSystem() knows nothing of the app's configuration or window, so these values
     * are only a first guess until initData runs.
     */
    public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

    /** Reads the screen size of the given context into SCREEN_WIDTH and SCREEN_HEIGHT. */
    public static void initData(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        ViewUtils.screenHeight = dm.heightPixels;
    }

    /**
     * True until the user has agreed to the privacy policy: Start on the first-run screen is
     * enabled only with the box ticked, and pressing it clears the splash show-again flag.
     */
    public static boolean shouldShowPrivacy(Context context) {
        return PromotionSDK.isSplashShowAgain(context);
    }

    public static int getStatueBarHeight(Context context) {
        Resources res = context.getResources();
        // Asks the framework for its own dimension by name. getIdentifier returns 0 when no such
        // resource exists, and the method then reports a height of 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean isRTL(Context context) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The app leaves for a system screen (camera, picker, settings) and comes back: the app-open
     * ad must not show on that return.
     */
    public static void notifyAppOpenAd(Activity activity) {
        AbstractApplication application = AbstractApplication.getApplication();
        // Either the application or its manager may be absent, and then the call does nothing.
        if (application != null && application.getAppOpenAdManager() != null) {
            application.getAppOpenAdManager().skipNextShow();
        }
    }
}
