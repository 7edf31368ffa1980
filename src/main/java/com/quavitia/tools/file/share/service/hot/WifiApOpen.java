package com.quavitia.tools.file.share.service.hot;

/**
 * wifi热点打开后的行为，参数依次为ip，ssid，password，BSSID（WifiApOpenHelper 的调用顺序）
 */
public interface WifiApOpen {
    /**
     * Called after the hotspot is up, with the values in WifiApOpenHelper's order.
     */
    void onWifiApOpen(String ip,String ssid,String password,String bssid);
}
