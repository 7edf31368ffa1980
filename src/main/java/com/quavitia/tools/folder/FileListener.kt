/*
 * Turns bursts of content-change notifications into debounced callbacks. The observer `a` appends
 * each changed URI to `list`. ta() waits for the first entry and then another second, so that a
 * burst collapses into one round. It then clears the list, runs every function in `call`, and
 * repeats.
 */
package com.quavitia.tools.folder

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.delay

class FileListener {
    val list: MutableList<Uri> = mutableListOf()

    val a: ContentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            uri?.let {
                list.add(it)
            }
        }
    }

    val call = mutableListOf<()->Unit>()

    // Waits for changes, lets them settle for a second, then notifies all callbacks; repeats forever
    suspend fun ta() {
        while (list.isEmpty()) {
            delay(32)
        }
        delay(1000)
        while (true) {

            list.clear()
            call.forEach {
                it.invoke()
            }
            while (list.isEmpty()) {
                delay(32)
            }
            delay(1000)
        }
    }
}
