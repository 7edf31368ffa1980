package net.fenvaro.android.xmlparser.ads;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

/** Ad-unit lookup by tier: level 2 the high, 1 the common, else the low entry of a group. */
final class AdUnits {
    private AdUnits() {
    }

    static String byLevel(int level, int low, int common, int high) {
        return AbstractApplication.get(level == 2 ? high : (level == 1 ? common : low));
    }
}
