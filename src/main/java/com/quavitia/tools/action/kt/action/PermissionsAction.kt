/*
 * Answers permission and storage-state questions. Permission sets are kept in private arrays and
 * checked through hasPer, which requires every listed permission to be granted. The storage checks
 * read Environment state directly and need no Context.
 */
package com.quavitia.tools.action.kt.action

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat

/**
 * Checked together by hasStorage, so both read and write must be granted.
 */
private val storagePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * hasLocation requires both coarse and fine; hasFineLocation checks fine alone.
 */
private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
)

private val contactsPermissions = arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)

/**
 * Whether the app has all-files access; always true before Android R.
 */
fun hasFile(): Boolean {
    // All-files access exists only from Android R, where it is queried from Environment.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return Environment.isExternalStorageManager()
    }
    return true
}

fun Context.hasPer(vararg per:String): Boolean {
    // Starts true, so an empty argument list returns true; after the first denial, && skips the
    // remaining checks.
    var ret=true
    per.forEach {
        ret= ret && (ContextCompat.checkSelfPermission(this,it)==PackageManager.PERMISSION_GRANTED)
    }
    return ret
}

fun Context.hasStorage():Boolean{
    return hasPer(*storagePermissions)
}

fun Context.hasContacts():Boolean{
    return hasPer(*contactsPermissions)
}

fun Context.hasFineLocation():Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun Context.hasLocation():Boolean{
    return hasPer(*locationPermissions)
}


fun isExternalStorageReadable(): Boolean {
    // A read-only mount still counts as readable.
    return setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)
        .contains(Environment.getExternalStorageState())
}


/* Checks if external storage is available to read and write */
fun isExternalStorageWritable(): Boolean {
    // Only a fully mounted state is writable; read-only and every other state give false.
    return when (Environment.getExternalStorageState()) {
        Environment.MEDIA_MOUNTED -> true
        else -> false
    }
}
