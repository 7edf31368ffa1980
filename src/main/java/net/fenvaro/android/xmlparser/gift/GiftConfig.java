/*
 * Static helpers that set a gift's title or description on a TextView. Each takes the text from
 * the given map by key and falls back to the default text. The two map getters return shared
 * static maps.
 */
package net.fenvaro.android.xmlparser.gift;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized gift titles and descriptions, keyed by the gift's key. The gift list carries no
 * translations in this build, so the maps start empty and the defaults are shown.
 */
public class GiftConfig {
    private static final Map<String, String> TITLES = new HashMap<>();
    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    /**
     * The context is not used, and every call returns the same map object, so a change by one
     * caller is seen by all.
     */
    public static Map<String, String> getGiftTitleMap(Context context) {
        return TITLES;
    }

    public static Map<String, String> getGiftDescMap(Context context) {
        return DESCRIPTIONS;
    }

    public static void setI18nGiftTitle(TextView view, Map<String, String> map, String key, String defaultText) {
        setText(view, map, key, defaultText);
    }

    public static void setI18nGiftDesc(TextView view, Map<String, String> map, String key, String defaultText) {
        setText(view, map, key, defaultText);
    }

    private static void setText(TextView view, Map<String, String> map, String key, String defaultText) {
        if (view == null) {
            return;
        }
        // A null key or map, a missing entry or an empty value all lead to defaultText.
        String text = key != null && map != null ? map.get(key) : null;
        view.setText(TextUtils.isEmpty(text) ? defaultText : text);
    }
}
