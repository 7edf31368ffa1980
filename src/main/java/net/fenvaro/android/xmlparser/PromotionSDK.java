package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import java.util.ArrayList;

import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity;
import net.fenvaro.android.xmlparser.utils.AppUtils;
import net.fenvaro.android.xmlparser.widget.dialog.DialogHelper;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;
import net.fenvaro.promotionsdk.R;

/**
 * Facade of the promotion SDK: the remove-ads and purchase flags, the splash and exit flags, the
 * gift-app list (downloaded by DialogXmlParseTask) and the exit dialog.
 */
public class PromotionSDK {
    private static final String PREFS_NAME = "music_share_date";
    private static final String KEY_REMOVE_ADS = "is_remove_ads";
    private static final String KEY_SPLASH_SHOW_AGAIN = "splash_show_again";
    private static final String KEY_CHECKED_GIFT = "checked_gift";
    private static final String KEY_SEEN_GIFTS = "seen_gifts";
    private static final String KEY_TERMS_AGREED = "terms_agreed";

    /**
     * Where the gift list is downloaded from: a setting, by default a port on this machine. With
     * nothing listening there the list stays empty and the gift UI stays hidden. The system
     * property "promotion.base.url" overrides it.
     */
    public static String BASE_URL = System.getProperty("promotion.base.url", "http://127.0.0.1:18089/promotion");
    /** The fallback host DialogXmlParseTask switches to once. */
    public static String BASE_URL_ALI = System.getProperty("promotion.base.url.fallback", "http://127.0.0.1:18089/promotion");
    public static boolean IS_AMAZON = false;
    /** Where gift icons are cached; set by init to the app's cache dir. */
    public static String DOWNLOAD_ICON_PATH = "";

    private static String sFileName = "/ToolAppList.xml";
    private static Application sApplication;
    private static final ArrayList<GiftEntity> sAppInfoList = new ArrayList<>();
    private static int sNewCount;
    private static boolean sExitAdShowed;
    private static boolean sAdsShowedLastTime;
    private static DialogXmlParseTask sTask;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRemoveAds(Context context) {
        return prefs(context).getBoolean(KEY_REMOVE_ADS, false);
    }

    /** A purchase check: there is no billing in this build, so it always answers unpaid. */
    public static boolean isPurchased(Context context) {
        return false;
    }

    public static boolean isSplashShowAgain(Context context) {
        return prefs(context).getBoolean(KEY_SPLASH_SHOW_AGAIN, true);
    }

    public static void setSplashShowAgain(Context context, boolean showAgain) {
        prefs(context).edit().putBoolean(KEY_SPLASH_SHOW_AGAIN, showAgain).apply();
    }

    /** The user agreed to the terms of service (TermsOfServiceDialog). */
    public static void saveTermsAgreed(Context context) {
        prefs(context).edit().putBoolean(KEY_TERMS_AGREED, true).apply();
    }

    public static boolean isTermsAgreed(Context context) {
        return prefs(context).getBoolean(KEY_TERMS_AGREED, false);
    }

    public static void init(Context context, String fileName) {
        sApplication = (Application) context.getApplicationContext();
        sFileName = fileName;
        DOWNLOAD_ICON_PATH = context.getCacheDir().getPath() + "/promotion_icons/";
    }

    /**
     * Downloads the gift list (or reads the cached copy) in the background and hands it to the
     * listener. url null means BASE_URL plus the file name given to init.
     */
    public static void loadAppInfo(Application application, String filesDir, LoadAppInfoListener listener, String url) {
        if (url == null) {
            url = BASE_URL + sFileName;
        }
        sTask = new DialogXmlParseTask(application, filesDir, filesDir, sFileName, 0, listener);
        sTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void startAppInfoLoadTask(Activity activity, LoadAppInfoListener listener) {
        if (sApplication == null) {
            init(activity, sFileName);
        }
        loadAppInfo(sApplication, sApplication.getFilesDir().getPath(), listener, null);
    }

    @SuppressWarnings("unchecked")
    public static void InitAppInfoList(ArrayList<?> appInfoList) {
        sAppInfoList.clear();
        if (appInfoList != null) {
            for (Object o : appInfoList) {
                if (o instanceof GiftEntity) {
                    sAppInfoList.add((GiftEntity) o);
                }
            }
        }
    }

    public static ArrayList<GiftEntity> GetAppInfoList() {
        return sAppInfoList;
    }

    public static boolean isAdEmpty() {
        return sAppInfoList.isEmpty();
    }

    /** Counts the gifts not yet seen; seeing the gift screen marks them all seen. */
    public static void UpdateNewcount(Context context) {
        String seen = prefs(context).getString(KEY_SEEN_GIFTS, "");
        int count = 0;
        for (GiftEntity gift : sAppInfoList) {
            if (!(("," + seen + ",").contains("," + gift.getPackageName() + ","))) {
                count++;
            }
        }
        sNewCount = count;
    }

    public static int getNewCount() {
        return sNewCount;
    }

    public static boolean isCheckedGift(Context context) {
        return prefs(context).getBoolean(KEY_CHECKED_GIFT, false);
    }

    /** Called when the gift screen has been opened: the badge and the drawer dot go away. */
    public static void setCheckedGift(Context context) {
        StringBuilder seen = new StringBuilder();
        for (GiftEntity gift : sAppInfoList) {
            if (seen.length() > 0) seen.append(',');
            seen.append(gift.getPackageName());
        }
        prefs(context).edit().putBoolean(KEY_CHECKED_GIFT, true).putString(KEY_SEEN_GIFTS, seen.toString()).apply();
        sNewCount = 0;
    }

    public static String getDialogTypeParams() {
        return "exit";
    }

    public static void intentToMarket(Activity activity, String packageName, String referrer) {
        AppUtils.intentToMarket(activity, packageName, referrer);
    }

    /** Analytics events: there is no analytics service in this build, so they are dropped. */
    public static void onEvent(Context context, String event, Pair<String, String> param) {
    }

    public static void setExitAdShowed(boolean showed) {
        sExitAdShowed = showed;
    }

    public static boolean isExitAdShowed() {
        return sExitAdShowed;
    }

    public static void setAdsShowedLastTime(boolean showed) {
        sAdsShowedLastTime = showed;
    }

    /**
     * Back on the main screen: asks for a rating before leaving while the app is not rated,
     * otherwise offers the gift apps, otherwise leaves.
     */
    public static void exitRate(Activity activity) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!defaultPrefs.getBoolean("APP_RATE", false)) {
            DialogHelper.showExitRateDialog(activity, defaultPrefs, sAppInfoList, R.style.Promotion_Dialog_FullScreen, true);
        } else if (!sAppInfoList.isEmpty() && AppUtils.isInstallGooglePlay(activity)) {
            DialogHelper.showExitGiftDialog(activity, sAppInfoList, R.style.Promotion_Dialog_FullScreen, true);
        } else {
            activity.finish();
        }
    }

    /** The exit interstitial has been shown: the screen behind it closes now. */
    public static void exitWithProgress(Activity activity) {
        sExitAdShowed = false;
        activity.finish();
    }

    /** First-start dialog: there is no update information without the maker's server. */
    public static void createStartUpDialog(Activity activity) {
    }

    public static void onUpdateActivityResult(Activity activity, int requestCode, int resultCode) {
    }

    public static void onDes() {
        if (sTask != null) {
            sTask.cancel(true);
            sTask = null;
        }
    }

    /** Fills the drawer's promoted-app row with the first gift app, or hides it when there is none. */
    public static void startPlayIconInfo(Activity activity, ConstraintLayout layout, ImageView icon, TextView appInfo) {
        if (layout == null) {
            return;
        }
        if (sAppInfoList.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        final GiftEntity gift = sAppInfoList.get(0);
        layout.setVisibility(View.VISIBLE);
        GiftConfig.setI18nGiftDesc(appInfo, GiftConfig.getGiftDescMap(activity), gift.getAppInfoKey(),
                TextUtils.isEmpty(gift.getApp_info()) ? gift.getTitle() : gift.getApp_info());
        Bitmap bitmap = new AsyncGiftImageLoader().loadImage(DOWNLOAD_ICON_PATH, gift, (url, b) -> {
            if (b != null) icon.setImageBitmap(b);
        });
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        }
        layout.setOnClickListener(v -> intentToMarket(activity, gift.getPackageName(),
                "&referrer=utm_source%3Dacmeapps_drawer_" + getDialogTypeParams() + "%26utm_medium%3Dclick_download"));
    }

    /** The toolbar's gift item: shows the gift icons in turn and opens the gift screen. */
    public static void setupToolbarGift(Activity activity, MenuItem menuItem, GiftSwitchView giftSwitchView) {
        giftSwitchView.setGifts(sAppInfoList);
        View actionView = (View) giftSwitchView.getParent();
        if (actionView == null) {
            actionView = giftSwitchView;
        }
        if (menuItem.getActionView() != actionView) {
            menuItem.setActionView(actionView);
        }
        actionView.setOnClickListener(v -> {
            setCheckedGift(activity);
            activity.startActivity(new Intent(activity, GiftWithGameActivity.class));
        });
    }
}
