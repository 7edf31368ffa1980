/*
 * Cursor helpers that walk rows and always close the cursor in finally. Exceptions are printed and
 * swallowed, so callers get partial or empty results instead of a throw. closeQuietly also
 * swallows close failures.
 */
package com.quavitia.tools.action.kt.action

import android.database.Cursor
import java.io.Closeable

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        rethrown.printStackTrace()
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    }
}

inline fun Cursor.forEach(r: ((cur: Cursor) -> Unit)) {
    try {
        // An empty cursor makes moveToFirst false, so the callback never runs.
        if (moveToFirst()) {
            do {
                r(this)
            } while (moveToNext())
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        closeQuietly()
    }
}

fun <T> Cursor.findFirst(r: ((cur: Cursor) -> T)): T? {
    try {
        // Only the first row is read; the cursor is closed right after.
        if (moveToFirst()) {
            return r(this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }  finally {
        closeQuietly()
    }
    // Reached when the cursor is empty or r threw; a null returned by r also gives null.
    return null
}

inline fun <T> Cursor.map(action: Cursor.() -> T?): List<T> {
    val list = mutableListOf<T>()
    try {
        if (moveToFirst()) {
            do {
                val middle = action.invoke(this)
                // Null results are dropped, so the list can be shorter than the row count.
                if (middle != null) {
                    list.add(middle)
                }
            } while (moveToNext())
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        closeQuietly()
    }

    return list
}
