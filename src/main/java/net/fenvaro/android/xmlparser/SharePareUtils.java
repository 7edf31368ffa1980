/*
 * Reads and writes single values in the private "music_share_date" SharedPreferences file. Both
 * methods choose the typed accessor from the runtime class of the value passed in, so that value
 * must be non-null. getParam also uses it as the fallback when the key is absent. For any type
 * other than String, Integer, Boolean, Float or Long, getParam returns null and setParam applies
 * an edit that writes nothing.
 */
package net.fenvaro.android.xmlparser;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePareUtils {

    public static final String ENABLE_SHAKE = "shake_enable";
    public static final String SHAKE_THRESHOLD = "shake_threshold";

    private static final String PREFS_NAME = "music_share_date";

    public static Object getParam(Context context, String key, Object object) {
        String type = object.getClass().getSimpleName();
        SharedPreferences sPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sPreferences.getString(key, (String) object);
        } else if ("Integer".equals(type)) {
            return sPreferences.getInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            return sPreferences.getBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            return sPreferences.getFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            return sPreferences.getLong(key, (Long) object);
        }
        return null;
    }

    public static void setParam(Context context, String key, Object object) {
        String type = object.getClass().getSimpleName();
        SharedPreferences sPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPreferences.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a getParam right after sees the new value.
        editor.apply();
    }
}
