/*
 * Collects the ids of changed media items into a queue and drains that queue from a coroutine
 * loop. The observer takes the trailing numeric id from each changed URI and passes it to
 * addChange; registerObserver attaches that observer to a URI and its descendants. detect() runs
 * on the IO dispatcher and calls getData repeatedly, sleeping when no ids are pending and
 * otherwise handing the batch to queryAudioNames, which matches the ids against primaryNodes.
 * addChange and getData lock the same instance, so an id added during a drain lands in the next
 * batch. keepId and releaseId maintain a separate concurrent set of ids.
 */
package com.quavitia.tools.folder

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class FileContentListener(val ctx: Application) {

    /**
     * This is true only on API 30 (R) and above; isListenIt can overwrite it.
     */
    private var listening =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * The keys are Int, and queryAudioNames narrows each Long id with toInt() before the lookup,
     * so an id beyond the Int range wraps to a different key.
     */
    private val primaryNodes = TreeMap<Int, FolderNode>()

    private val secondaryNodes = TreeMap<Int, FolderNode>()

    private val tertiaryNodes = TreeMap<Int, FolderNode>()

    private val quaternaryNodes = TreeMap<Int, FolderNode>()
    /**
     * With the main looper, the observer's onChange callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only addChange and getData touch this list, under the instance lock; a duplicate id is kept
     * here and collapsed when getData drains the list.
     */
    private val changeIds = LinkedList<Long>()

    private val busy = AtomicBoolean(false)

    // Records the id of every changed media item so detect() can pick it up
    private val myContent = object : ContentObserver(handler) {
        // The framework dispatches this flags overload only on API 30 and above; on older versions
        // this override is not called.
        override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
            try {
                if (uri != null) {
                    // parseId returns -1 when the URI has no last path segment, and throws
                    // NumberFormatException for a non-numeric one, such as a bare collection URI;
                    // the catch below handles that.
                    val id = ContentUris.parseId(uri)
                    addChange(id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Returning true means changes that this app's own writes notify also reach onChange.
        override fun deliverSelfNotifications(): Boolean {
            return true
        }
    }

    /**
     * This map is used as a concurrent set; the Unit values hold nothing.
     */
    private val keptIds = ConcurrentHashMap<Long, Unit>()


    // Collects the changed ids known as primary nodes; the audio query is only opened and closed
    private fun queryAudioNames(ids: Set<Long>) {
        // The result is a comma-separated string of the ids found in primaryNodes; for example,
        // ids {5, 9} with only 9 present give "9", and with both present give "5,9" in set
        // iteration order.
        var selection: String? = null
        ids.forEach {
            if (primaryNodes.containsKey(it.toInt())) {
                if (selection == null) {
                    selection = "$it"
                } else {
                    selection += ",$it"
                }
            }
        }
        // The selection stays null when no id matches, and then no query is made.
        if (selection != null) {
            ctx.contentResolver
                .query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.let {
                    it.close()
                }
        }
    }

    private fun registerObserver(ctx: Context, uri: Uri) {
        ctx.contentResolver
            .registerContentObserver(uri, true, myContent)
    }

    /**
     * This is synchronized with getData, so an add cannot fall between getData's copy and its
     * clear.
     */
    @Synchronized
    fun addChange(id: Long) {
        changeIds.add(id)
    }


    /**
     * This suspends until the calling coroutine is cancelled; cancellation is seen through
     * isActive and at each delay.
     */
    suspend fun detect() {
        withContext(Dispatchers.IO) {
            while (isActive) {
                val changes = getData()
                if (changes.isEmpty()) {
                    // When nothing is pending, the loop polls again every 128 ms.
                    delay(128)
                } else {
                    queryAudioNames(changes)
                }

            }
        }
    }

    // Takes all pending change ids and empties the queue
    @Synchronized
    fun getData(): Set<Long> {
        // toMutableSet removes duplicates; for example, a queue of [3, 3, 7] returns {3, 7}.
        val outSet = changeIds.toMutableSet()
        changeIds.clear()
        return outSet
    }

    fun dealNodeDetected(id: Long) {
    }

    fun detectDelete() {
    }

    /**
     * The default argument runs the API check again on every call that leaves out listen.
     */
    fun isListenIt(listen: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (listen != listening) {
            this.listening = listen
        }
    }

    /**
     * Keeping the same id twice leaves one entry, and releasing an id that is absent does nothing.
     */
    fun keepId(vararg ids: Long) {
        ids.forEach { id ->
            keptIds[id] = Unit
        }
    }

    fun releaseId(vararg ids: Long) {
        ids.forEach {
            keptIds.remove(it)
        }
    }
}
