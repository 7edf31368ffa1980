/*
 * Inspects the device's network state. One method walks every network interface, comparing names
 * against tun0 and ppp0. The other fetches the capabilities of the active network through
 * ConnectivityManager. Both catch any exception and only print its stack trace, and neither
 * returns a value or keeps state.
 */
package com.quavitia.tools.file.share.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

class NetworkInfoHelper {

    public NetworkInfoHelper() {}

    /**
     * Iterates over all network interfaces, checking for VPN and PPP names
     */
    public void listNetworkInterfaces() {
        try {
            // Collections.list copies the Enumeration into a List so it can be walked with a
            // for-each loop.
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList) {
                String interfaceName = networkInterface.getName();
                // Null names are skipped so equals is never called on null.
                if (interfaceName == null) continue;
                if (interfaceName.equals("tun0")) {
                    // VPN Connection
                } else if (interfaceName.equals("ppp0")) {
                    // PPP Connection
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the capabilities of the active network
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void logActiveNetworkCapabilities(Context mContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception from either lookup or from toString lands in the catch below.
            connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
