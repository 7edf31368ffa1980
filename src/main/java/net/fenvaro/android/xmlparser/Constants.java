/*
 * Shared constants for remote hosts, event names, store codes, stored-preference keys and numeric
 * ad slot ids. Nothing is computed here except EVENT_RATE_STAR_ANIM_KEY.
 */
package net.fenvaro.android.xmlparser;

public interface Constants {

    /**
     * Base URLs end in a slash, so callers append relative paths directly.
     */
    String FEEDBACK_HOST = "https://support.example/";
    String STATISTICS_DEBUG_HOST = "https://stats-debug.example/";
    String STATISTICS_HOST = "https://stats.example/";

    String PRIVACY_ZH_HOST = "https://cn-policy.example/text/";

    String PRIVACY_URL_EN = "https://policy.example/protocol/privacy.txt";
    String PRIVACY_URL_ZH = "https://policy.example/china/privacyPolicy.txt";

    String UPDATE_HOST = "https://promo.example/updatelistV2/";

    String EVENT_RATE_STAR = "rate_star";
    /**
     * Evaluates to "rate_star_with_anim".
     */
    String EVENT_RATE_STAR_ANIM_KEY = EVENT_RATE_STAR + "_with_anim";

    String EVENT_GIFT = "gift";

    int STORE_GOOGLE = 0;//在google网站
    int STORE_MAINLAND = 1;//在大陆地区的网站

    /**
     * Keys prefixed SP_ name stored values such as the next feedback time and update-list
     * counters.
     */
    String SP_FEEDBACK_TOMORROW_TIME = "tomorrow_time";
    String SP_FEEDBACK_EVENT_NAME = "event";
    String SP_FEEDBACK_USER = "uu";
    String SP_UPDATE_LIST_LAST_MODIFIED = "update_list_last_modified";
    String SP_UPDATE_LIST_SHOW_COUNT = "update_list_show_count";
    String SP_BOTTOM_EXIT_DIALOG_SHOWED_COUNT = "exit_dialog_showed_count";

    /**
     * Most ad formats get three ids named LOW, COMMON and HIGH; the ids run from 4318 to 4360 and
     * are grouped by format, not in numeric order.
     */
    int APP_OPEN_AD_LOW = 4330;
    int APP_OPEN_AD_COMMON = 4331;
    int APP_OPEN_AD_HIGH = 4332;

    int BANNER_LOW = 4318;
    int BANNER_COMMON = 4319;
    int BANNER_HIGH = 4320;

    int INTERSTITIAL_LOW = 4321;
    int INTERSTITIAL_COMMON = 4322;
    int INTERSTITIAL_HIGH = 4323;

    int INTERSTITIAL_LOW_LAUNCH = 4345;
    int INTERSTITIAL_COMMON_LAUNCH = 4346;
    int INTERSTITIAL_HIGH_LAUNCH = 4347;

    int NATIVE_LOW = 4324;
    int NATIVE_COMMON = 4325;
    int NATIVE_HIGH = 4326;

    int VIDEO_LOW = 4327;
    int VIDEO_COMMON = 4328;
    int VIDEO_HIGH = 4329;

    int BANNER_GAME_LOW = 4333;
    int BANNER_GAME_COMMON = 4334;
    int BANNER_GAME_HIGH = 4335;

    int INTERSTITIAL_GAME_LOW = 4336;
    int INTERSTITIAL_GAME_COMMON = 4337;
    int INTERSTITIAL_GAME_HIGH = 4338;

    int VIDEO_GAME_LOW = 4339;
    int VIDEO_GAME_COMMON = 4340;
    int VIDEO_GAME_HIGH = 4341;

    int BANNER_LARGE_LOW = 4342;
    int BANNER_LARGE_COMMON = 4343;
    int BANNER_LARGE_HIGH = 4344;

    int BANNER_LARGE_EXIT_LOW = 4348;
    int BANNER_LARGE_EXIT_COMMON = 4349;
    int BANNER_LARGE_EXIT_HIGH = 4350;

    int INTERSTITIAL_REWARD_LOW = 4351;
    int INTERSTITIAL_REWARD_COMMON = 4352;
    int INTERSTITIAL_REWARD_HIGH = 4353;

    /**
     * The only format here with a single id instead of a three-level group.
     */
    int NATIVE_FULLSCREEN = 4354;

    int NATIVE_DETAILS_LOW = 4355;
    int NATIVE_DETAILS_COMMON = 4356;
    int NATIVE_DETAILS_HIGH = 4357;

    int NATIVE_BANNER_LOW = 4358;
    int NATIVE_BANNER_COMMON = 4359;
    int NATIVE_BANNER_HIGH = 4360;

}
