package com.quavitia.tools.file.share.core.scan;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;

import java.util.Collection;

/**
 * Callbacks from Wifip2pReceiver, one for each Wi-Fi P2P broadcast it handles.
 */
public interface Wifip2pActionListener {

    void wifiP2pEnabled(boolean enabled);

    void onDeviceInfo(WifiP2pDevice device);

    void onPeersInfo(Collection<WifiP2pDevice> devices);

    void onConnection();

    void onDisconnection(WifiP2pGroup p2pGroup);
}
