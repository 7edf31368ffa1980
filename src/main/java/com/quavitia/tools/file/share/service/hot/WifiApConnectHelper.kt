/*
 * Joins a Wi-Fi network by SSID and passphrase in one of two ways, chosen by buildQ(), and reports
 * the outcome through a callback taking the Network or null plus a success flag. When buildQ() is
 * true, it issues a ConnectivityManager network request with a WPA2 specifier and returns the
 * callback, which reseset later unregisters. Otherwise it adds the network through WifiHelper
 * synchronously and returns null. openWifi forwards to WifiHelper.
 */
package com.quavitia.tools.file.share.service.hot

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import com.quavitia.tools.file.share.helper.WifiHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.util.log.logV
import net.fenvaro.android.xmlparser.application.AbstractApplication

class WifiApConnectHelper constructor(
    val ctx: Context,
    val helper: WifiHelper = WifiHelper(ctx)
) {

    /**
     * On the request path, call runs after this method returns, from ConnectivityManager's
     * callback. The request stays registered until the returned callback is passed to reseset.
     */
    fun connectWifi(ssid: String, pwd: String, call: (Network?, Boolean) -> Unit): ConnectivityManager.NetworkCallback? {
        logV("connectWifi")
        return if (buildQ()) {
            logV("connectWifi buildQ")
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(pwd)
                .build()
            // Removing NET_CAPABILITY_INTERNET lets the request match a network that has no
            // internet access, such as a local hotspot.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    logV("connectWifi onAvailable")
                    call(network, true)
                }

                override fun onUnavailable() {
                    logV("connectWifi onUnavailable")
                    call(null, false)
                }
            }
            val connectivityManager =
                AbstractApplication.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.requestNetwork(request, networkCallback)
            networkCallback
        } else {
            // Here call runs before the return, with a null network and the Boolean that
            // addNetwork returns for a WPA network.
            call(null, helper.addNetwork(ssid, pwd, WifiHelper.WifiCipherType.WIFICIPHER_WPA))
            null
        }
    }


    /**
     * Expects the callback returned by connectWifi. Unregistering it withdraws the network
     * request.
     */
    fun reseset(networkCallback: ConnectivityManager.NetworkCallback) =
        (AbstractApplication.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .unregisterNetworkCallback(networkCallback)


    fun openWifi() = helper.openWifi()

}
