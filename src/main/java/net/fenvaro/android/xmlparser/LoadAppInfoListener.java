package net.fenvaro.android.xmlparser;

import java.util.ArrayList;

/** Receives the gift-app list once DialogXmlParseTask has read it. */
public interface LoadAppInfoListener {
    void onAppInfoLoaded(ArrayList<?> appInfoList);
}
