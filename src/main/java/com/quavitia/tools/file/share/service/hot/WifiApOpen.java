package com.quavitia.tools.file.share.service.hot;

/**
 * wifi热点打开后的行为，参数包括ssid，password，ip，port
 */
public interface WifiApOpen {
    /**
     * Called after the hotspot is up. The port is passed as a string like the other values.
     */
    void onWifiApOpen(String ssid,String password,String ip,String port);
}
