/*
 * Handles four Wi-Fi P2P broadcasts: getIntentFilter gives the matching filter, and onReceive
 * switches on the action to call one listener method per event. State and this-device changes read
 * their data straight from the intent's extras. Peer and connection changes go through the
 * manager, whose asynchronous reply arrives later through notifyPeers or the listener. The
 * receiver holds no state beyond the three references given to its constructor.
 */
package com.fenvaro.wifip2plib.broadcast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.core.content.ContextCompat;

import com.fenvaro.wifip2plib.callback.DirectActionListener;

/**
 * Turns Wi-Fi P2P system broadcasts into DirectActionListener calls. The manager and channel are
 * kept only to ask for the peer list and the connection info.
 */
public class DirectBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "DirectBroadcastReceiver";

    /**
     * Used together with channel to send requestPeers and requestConnectionInfo.
     */
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Receives every event; most branches check it for null before calling it.
     */
    private DirectActionListener listener;

    public DirectBroadcastReceiver(WifiP2pManager wifiP2pManager,
                           WifiP2pManager.Channel channel,
                           DirectActionListener listener) {
        super();
        this.manager = wifiP2pManager;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Registering with this filter delivers exactly the four actions the switch handles; any other
     * action would match no case and be ignored.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Runs as the reply to requestPeers; the listener gets the device collection, which is empty
     * when no peers are in range.
     */
    private void notifyPeers(WifiP2pDeviceList wifiP2pDeviceList) {
        listener.onPeersAvailable(wifiP2pDeviceList.getDeviceList());
    }

    @SuppressLint("MissingPermissiodiscoverPeersn")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check below comes before the switch because a switch on a null String throws.
        String action = intent.getAction();

        // An intent with no action carries nothing to dispatch, so it is ignored.
        if (action == null) {
            return;
        }

        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // A missing extra reads as -1, which is not the enabled state, so it is reported
                // as disabled.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                boolean enabled = false;
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    enabled = true;
                }
                if (listener != null) {
                    listener.wifiP2pEnable(enabled);
                }
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                // A missing device extra reads as null, and that null is passed to the listener as
                // it is.
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (listener != null) {
                    listener.onSelfDeviceAvailable(device);
                }
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                // Without fine location permission the peer change is dropped and no peer list is
                // requested.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Asynchronously request the available peers; the result is passed on to the listener
                manager.requestPeers(channel, this::notifyPeers);
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pGroup p2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                // Check to see if we are connected to a p2p device
                if (netInfo != null && netInfo.isConnected() &&
                        manager != null && listener != null) {
                    // Connection info is requested only for a connected network; the listener's
                    // own method is the reply callback, so it runs later, not inside onReceive.
                    manager.requestConnectionInfo(channel, listener::onConnectionInfoAvailable);
                } else {
                    if (listener != null) {
                        // Every other case, including a missing network extra, counts as a
                        // disconnection, and the group extra handed on may be null.
                        listener.onDisconnection(p2pGroup);
                    }
                }
                break;
        }
    }
}
