/*
 * Small shared helpers: a fixed relative path for temporary shared files, a system location check
 * with its settings screen, and a dimension lookup that tolerates failures.
 */
package com.quavitia.tools.file.share.helper

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

val relativePath: String
    get() = "/share_files/temp/"


fun Context.goToSystemLocationSetting() {
    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

fun Context.systemLocationServiceIsOpen(): Boolean {
    val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(
        LocationManager.NETWORK_PROVIDER
    ))
}

/**
 * Returns 0f after printing the stack trace if the id is unknown or the lookup throws; otherwise
 * the value is in pixels.
 */
fun getDimen(context: Context, dimenId: Int): Float {
    return try {
        context.resources.getDimension(dimenId)
    } catch (e: Exception) {
        e.printStackTrace()
        0f
    }
}
