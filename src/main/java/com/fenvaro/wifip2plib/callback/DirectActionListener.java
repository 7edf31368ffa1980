/*
 * Extending ChannelListener makes every implementer also handle onChannelDisconnected, which the
 * framework calls when the channel is lost rather than through a broadcast.
 */
package com.fenvaro.wifip2plib.callback;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

/**
 * Callbacks from DirectBroadcastReceiver, one for each Wi-Fi P2P broadcast it handles, plus the
 * channel's own disconnect.
 */
public interface DirectActionListener extends WifiP2pManager.ChannelListener {

    void wifiP2pEnable(boolean enabled);

    void onSelfDeviceAvailable(WifiP2pDevice device);

    void onPeersAvailable(Collection<WifiP2pDevice> devices);

    /**
     * Called only after a connected broadcast has led to requestConnectionInfo.
     */
    void onConnectionInfoAvailable(WifiP2pInfo info);

    void onDisconnection(WifiP2pGroup p2pGroup);
}
