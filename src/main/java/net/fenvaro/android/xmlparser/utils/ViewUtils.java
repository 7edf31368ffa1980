/*
 * Static screen-size reads and a click binder that accepts null. The height comes from a field
 * that SystemUtils.initData can replace; the width always comes straight from the system metrics.
 */
package net.fenvaro.android.xmlparser.utils;

import android.content.res.Resources;
import android.view.View;

public class ViewUtils {
    /** The screen height in pixels; SystemUtils.initData reads it again from a window's context. */
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void applyClickListener(View view, View.OnClickListener listener) {
        // A null view is skipped without error.
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
