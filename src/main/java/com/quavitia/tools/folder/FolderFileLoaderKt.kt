package com.quavitia.tools.folder

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri

// Runs the query and returns null instead of throwing when it fails.
fun ContentResolver.queryTry(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
): Cursor? {
    return try {
        query(uri, projection, selection, selectionArgs, sortOrder)
    } catch (e: Exception) {
        // Callers treat null as no rows, so a failed query looks like an empty result.
        e.printStackTrace()
        null
    }
}
