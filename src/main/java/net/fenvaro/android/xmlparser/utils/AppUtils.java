package net.fenvaro.android.xmlparser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Store and package helpers. */
public class AppUtils {
    public static final String GOOGLE_PLAY = "com.android.vending";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 are enough to test presence; NameNotFoundException means the package is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstallGooglePlay(Context context) {
        return isAppInstalled(context, GOOGLE_PLAY);
    }

    public static void intentToMarket(Context context, String packageName) {
        intentToMarket(context, packageName, "");
    }

    /** Opens the store page of packageName; referrer is appended to the query as given. */
    public static void intentToMarket(Context context, String packageName, String referrer) {
        // A null referrer adds nothing; otherwise it is appended raw, for example
        // id=com.example&referrer=x.
        String query = "id=" + packageName + (referrer == null ? "" : referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
        // NEW_TASK lets a non-activity context such as the application start the store.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isInstallGooglePlay(context)) {
            // Pinning to Play keeps other market handlers from being offered when Play is present.
            intent.setPackage(GOOGLE_PLAY);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The web fallback uses the same query, so the referrer is kept.
            openUrl(context, "https://play.google.com/store/apps/details?" + query);
        }
    }

    /** Opens this app's own store page to be rated. */
    public static void goToRate(Context context) {
        intentToMarket(context, context.getPackageName());
    }

    public static void rateApp(Context context) {
        goToRate(context);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When nothing can open the URL, the error is only printed and the call returns
            // quietly.
            e.printStackTrace();
        }
    }

    /**
     * The ad-unit table could not be read, which means the install is broken: sends the user to
     * the store page to install the app again.
     */
    public static void startReInstallActivity(Context context) {
        intentToMarket(context, context.getPackageName());
    }
}
