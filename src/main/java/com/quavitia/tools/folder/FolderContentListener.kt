/*
 * Watches the media collections and passes every notified URI to a callback. startListener
 * registers a MyContent for each URI in uris that has none yet, with descendants included;
 * stopListener unregisters and forgets all of them. Each observer captures `action` when it is
 * created, so reassigning `action` later affects only observers created after that.
 */
package com.quavitia.tools.folder

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.quavitia.tools.action.kt.log.logV

class FolderContentListener(
    private val ctx: Application,
    var action: ((uri: Uri) -> Unit)? = null
) {

    private val observers = HashMap<Uri, ContentObserver>()

    private val uris = mutableListOf(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Files.getContentUri("external"),
    ).also {
        // The Downloads collection exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            it.add(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        }
    }

    class MyContent(
        private val action: ((uri: Uri) -> Unit)?
    ) : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            uri?.let {
                logV("FolderContentListener onChange uri = $it")
                action?.invoke(it)
            }
        }
    }

    private fun createObserver(): MyContent {
        return MyContent(action)
    }

    fun startListener() {
        uris.forEach { uri ->
            if (uri != null && !observers.containsKey(uri)) {
                val observer = createObserver()
                ctx.contentResolver
                    .registerContentObserver(uri, true, observer)
                observers[uri] = observer
            }
        }
    }

    fun stopListener() {
        // The map is copied and then cleared before unregistering, so `observers` is already empty
        // while the unregister calls run.
        val mp = HashMap<Uri, ContentObserver>()
        mp.putAll(observers)
        observers.clear()
        mp.onEach {
            ctx.contentResolver.unregisterContentObserver(it.value)
        }
    }
}
