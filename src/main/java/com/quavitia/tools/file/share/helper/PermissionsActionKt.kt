/*
 * Checks and requests Android runtime permissions for camera, storage, location, background
 * location and contacts, using PermissionX for the request flow. Each request function first runs
 * the matching has-check and calls the supplied action at once when it passes. Otherwise it starts
 * a PermissionX request, and most of them answer the explain and go-to-settings hooks with dialogs
 * built from string resources. The action runs only once the permissions are granted, and the
 * location requests also take an optional callback that runs on denial. checkSendPermission
 * combines the location check with Wi-Fi and system location state from other helpers.
 */
package com.quavitia.tools.file.share.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.ftp.FTPServerService
import com.quavitia.tools.file.share.util.log.logV
import com.permissionx.guolindev.PermissionX

private val cameraPermissions  =
    arrayOf(Manifest.permission.CAMERA)

private val storagePermissions =
    arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

/**
 * ACCESS_BACKGROUND_LOCATION exists only from API 29, so every use of this array must sit behind a
 * version check, as requestBackgroundLocation does.
 */
@RequiresApi(Build.VERSION_CODES.Q)
private val backgroundLocationPermissions =
    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

private val locationPermissions =
    arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

private val contactsPermissions =
    arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)


/**
 * Returns true only if every listed permission is granted; with no arguments, all() over an empty
 * array yields true.
 */
fun Context.hasPer(vararg per: String): Boolean {
    return per.all { PermissionX.isGranted(this, it) }
}

fun hasFile(): Boolean {
    return true
}

fun Context.hasStorage(): Boolean {
    return hasPer(*storagePermissions)
}

// Background location is always reported as granted.
fun Context.hasBackgroundLocation(): Boolean {
    buildQ()
    return true
}

/**
 * Checks only ACCESS_FINE_LOCATION, whereas hasLocation requires both coarse and fine location to
 * be granted.
 */
fun Context.hasFineLocation() =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

fun Context.hasLocation(): Boolean {
    return hasPer(*locationPermissions)
}


fun Context.hasCamera(): Boolean {
    return hasPer(*cameraPermissions)
}

fun Context.hasContacts(): Boolean {
    return hasPer(*contactsPermissions)
}

/**
 * The callback runs only when a started request ends without a full grant; it is not invoked on
 * the immediate-success path.
 */
fun FragmentActivity.requestBackgroundLocation(
    call: () -> Unit,
    callback: (() -> Unit)? = null
) {
    if (hasBackgroundLocation()) {
        call()
        return
    }

    // The version check guards the API 29 background location permission, so on older versions no
    // request is started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        PermissionX.init(this)
            .permissions(*backgroundLocationPermissions)
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(
                    deniedList,
                    getString(R.string.permissions_location_msg_again_d),
                    getString(R.string.ok_s_m),
                    getString(R.string.cancel_sm)
                )
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    getString(R.string.hint_go_to_setting),
                    getString(R.string.ok_s_m),
                    getString(R.string.cancel_sm)
                )
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    call()
                } else {
                    callback?.invoke()
                }
            }
    }
}


/**
 * Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY returns false here but true in
 * isExternalStorageReadable.
 */
fun isExternalStorageWritable(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

}

fun isExternalStorageReadable(): Boolean {
    val state = Environment.getExternalStorageState()

    return setOf(
        Environment.MEDIA_MOUNTED,
        Environment.MEDIA_MOUNTED_READ_ONLY
    ).contains(state)

}


/**
 * reasonTitle is used as the explain-dialog message; on denial nothing is called, so the caller
 * gets no signal.
 */
fun FragmentActivity.requestCamera(reasonTitle: String, call: () -> Unit) {
    if (hasCamera()) {
        call()
        return
    }
    PermissionX.init(this)
        .permissions(*cameraPermissions)
        .onExplainRequestReason { scope, deniedList ->
            scope.showRequestReasonDialog(
                deniedList,
                reasonTitle,
                getString(R.string.ok_s_m),
                getString(R.string.cancel_sm)
            )
        }
        .onForwardToSettings { scope, deniedList ->
            scope.showForwardToSettingsDialog(
                deniedList,
                getString(R.string.hint_go_to_setting),
                getString(R.string.ok_s_m),
                getString(R.string.cancel_sm)
            )
        }
        .request { allGranted, grantedList, deniedList ->
            if (allGranted) call()
        }
}

/**
 * File access needs no runtime request; both branches proceed directly.
 */
fun Fragment.requestFile(call: () -> Unit) {

    if (buildR()) {
        call()
    } else {
        call()
    }
}

/**
 * Opens this app's details page in system settings through a package: URI, and the result arrives
 * in onActivityResult with the given requestCode.
 */
fun Activity.startPermissionActivity(requestCode: Int) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.data = Uri.fromParts("package", packageName, null)
    startActivityForResult(intent, requestCode)
}

fun FragmentActivity.requestLocation(
    call: () -> Unit,
    callback: (() -> Unit)? = null
) {
    if (hasLocation()) {
        call()
        return
    }
    PermissionX.init(this)
        .permissions(*locationPermissions)
        .onExplainRequestReason { scope, deniedList ->
            scope.showRequestReasonDialog(
                deniedList,
                getString(R.string.permissions_location_msg_again_d),
                getString(R.string.ok_s_m),
                getString(R.string.cancel_sm)
            )
        }
        .onForwardToSettings { scope, deniedList ->
            scope.showForwardToSettingsDialog(
                deniedList,
                getString(R.string.hint_go_to_setting),
                getString(R.string.ok_s_m),
                getString(R.string.cancel_sm)
            )
        }
        .request { allGranted, grantedList, deniedList ->
            if (allGranted) {
                call()
            } else {
                callback?.invoke()
            }
        }
}

/**
 * True only when both location permissions are granted, FTPServerService.isWifiEnabled() returns
 * true, and a GPS or network provider is on. The Wi-Fi state is read even when the permission
 * check fails.
 */
fun Context.checkSendPermission(): Boolean {


    val wifiEnabled = FTPServerService.isWifiEnabled()
    // Because && short-circuits, the LocationManager is queried only after the permission and
    // Wi-Fi conditions both hold.
    return if (hasLocation() && (wifiEnabled) && systemLocationServiceIsOpen()) {
        true
    } else {
        false
    }
}

fun Fragment.requestContacts(call: () -> Unit) {
    // Permission checks use the host activity; if the fragment is not attached, the function
    // returns without calling call.
    val activity = activity ?: return
    logV("requestContacts() ${activity.hasContacts()}")
    if (activity.hasContacts()) {
        call()
        return
    }
    PermissionX.init(this)
        .permissions(*contactsPermissions)
        .onForwardToSettings { scope, deniedList ->
            activity.startPermissionActivity(1)
        }
        .request { allGranted, grantedList, deniedList ->
            logV("requestContacts() ${activity.hasContacts()} $allGranted")
            // Rechecks the permissions rather than trusting allGranted, so call runs only if both
            // contacts permissions are granted at this point.
            if (activity.hasContacts()) {
                call()
            }
        }
}

/**
 * As with requestCamera, call runs only after both read and write storage permissions are granted,
 * and a denial ends silently.
 */
fun FragmentActivity.requestStorage(call: () -> Unit) {
    if (hasStorage()) {
        call()
    } else {
        PermissionX.init(this)
            .permissions(*storagePermissions)
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(
                    deniedList,
                    getString(R.string.permissions_storage_msg_again_d),
                    getString(R.string.ok_s_m),
                    getString(R.string.cancel_sm)
                )
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    getString(R.string.hint_go_to_setting),
                    getString(R.string.ok_s_m),
                    getString(R.string.cancel_sm)
                )
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) call()
            }
    }
}
