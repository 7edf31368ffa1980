/*
 * Tracks whether Wi-Fi is switched on, and calls back when a Wi-Fi network becomes connected. The
 * constructor seeds the on/off flag from the system WifiManager, and Wi-Fi state broadcasts update
 * it. A network state broadcast calls NetworkChange.connect only while the flag is true and the
 * NetworkInfo it carries reports CONNECTED.
 */
package com.quavitia.tools.file.share.service.hot;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final String tag="tttD";
    public NetworkChange networkChange;
    public NetworkConnectChangedReceiver(Application application, NetworkChange networkChange) {
        super();
        WifiManager wifiManager= (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        //判断wifi是否开启
        wifiEnabled=wifiManager.isWifiEnabled();
        this.networkChange=networkChange;
    }

    /**
     * Read by onReceive to gate the connect callback, so a network broadcast that arrives while
     * Wi-Fi is off is ignored.
     */
    public boolean wifiEnabled;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // Only ENABLED and DISABLED change the flag. Every other state, including the default
            // used when the extra is absent, leaves it as it was.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiEnabled=true;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiEnabled=false;
                    break;
            }
        }
        if (wifiEnabled&&WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
            NetworkInfo info = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
            if (info != null&&info.getState()== NetworkInfo.State.CONNECTED) {
                this.networkChange.connect();
            }
        }

    }
    public interface  NetworkChange{
        void connect();
    }
}
