/*
 * Opens the system page with this app's details, naming the app through a package: Uri of its own
 * package name.
 */
package com.quavitia.tools.file.share.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Settings screens for systems without a per-app notification page.
 */
object SettingsCompat {
    /**
     * Opens the app's details page in the system settings.
     */
    @JvmStatic
    fun openSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The details screen reads the package name from this data; without it the intent names no
        // app.
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
