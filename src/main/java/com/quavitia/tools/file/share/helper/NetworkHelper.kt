/*
 * Answers two reachability questions by reading system services; it keeps no state of its own.
 */
package com.quavitia.tools.file.share.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Whether the device can be found and reached: location services on, and a network connected.
 */
object NetworkHelper {

    fun isLocationEnabled(ctx: Context): Boolean = ctx.systemLocationServiceIsOpen()

    fun isNetworkAvailable(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Only the active network's transport is checked, not whether it reaches the internet. A
        // missing service, no active network or no capabilities each give false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
