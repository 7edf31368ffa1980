/*
 * Keeps an in-memory list of database records with entries whose files no longer exist removed,
 * and pushes it to a single registered observer. Database changes and folder-content callbacks
 * both start a filtering pass on the IO dispatcher. Each pass takes a fresh number from sequence,
 * and its result is stored and delivered only if no newer pass has started since. getInstance must
 * be used so that observe runs once: it attaches the database observer and starts the folder
 * listener once storage access is available.
 */
package com.quavitia.tools.file.share.data.room

import android.app.Application
import android.os.Build
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.quavitia.tools.action.kt.action.hasStorage
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.folder.FolderContentListener
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RecordHelper constructor(
    val ctx: Application,
    private val data: LiveData<List<RecordWithAll>> =
        DataHelper.getInstance(ctx).loadAllRecord()
) {
    companion object {
        @Volatile
        private var instance: RecordHelper? = null

        val tem = Tem()

        val temDispatch = TemDispatch(tem)

        /**
         * Double-checked locking: the volatile instance is read first without the lock, and
         * observe runs inside the lock before the instance is published, so it runs only once.
         */
        fun getInstance(ctx: Application): RecordHelper {
            return instance ?: synchronized(this) {
                instance ?: RecordHelper(ctx).apply {
                    observe()
                    instance = this
                }
            }
        }
    }

    @Volatile
    private var records: List<RecordWithAll> = arrayListOf()

    /**
     * Incremented on every trigger, and a pass compares its own number with the current value. If
     * passes 3 and 4 overlap, pass 3 neither stores nor delivers its result.
     */
    private val sequence = AtomicInteger(0)

    private val scope = MainScope()

    /**
     * Folder changes re-filter the last stored records rather than reloading from the database.
     */
    private val folderListener = FolderContentListener(ctx) {
        logV("mediaStore update $it ")
        filterNewList(sequence.incrementAndGet(), records)
    }

    private val lazyObserver = lazy {
        return@lazy Observer<List<RecordWithAll>> {
            filterNewList(sequence.incrementAndGet(), it)
        }
    }

    /**
     * filterExist removes missing entries from each record's lists in place, so the input's own
     * lists are changed. A null list is ignored.
     */
    private fun filterNewList(seq: Int, list: List<RecordWithAll>?) {
        if (list == null) {
            return
        }
        scope.launch(Dispatchers.IO) {
            // Lets filterExist stop early once a newer pass has taken a number.
            val isCancel = { seq != sequence.get() }
            val newList = arrayListOf<RecordWithAll>()
            list.forEach { data ->
                filterExist(data.image, isCancel)
                filterExist(data.video, isCancel)
                filterExist(data.audio, isCancel)
                filterExist(data.apk, isCancel)
                filterExist(data.files, isCancel)
            }
            newList.addAll(list)
            if (seq == sequence.get()) {
                records = newList
            }
            // Delivery goes back to the main scope. records is read there, so the latest stored
            // list is delivered.
            scope.launch {
                if (seq == sequence.get()) {
                    obs?.onChanged(records)
                }
            }
        }
    }

    private val observer: Observer<List<RecordWithAll>> by lazyObserver

    private fun observe() {
        logV("RecordHelper init")
        data.observeForever(observer)
        scope.launch {
            // Polls every 64 ms until hasStorage is true or, on Android 11 and later, all-files
            // access is granted. The loop also ends if scope is cancelled.
            while (isActive && !ctx.hasStorage() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !Environment.isExternalStorageManager())) {
                delay(64)
            }
            delay(258)
            folderListener.startListener()
        }
    }

    private fun unobserve() {
        data.removeObserver(observer)
    }

    private var obs: Observer<List<RecordWithAll>>? = null

    fun addObserver(observer: Observer<List<RecordWithAll>>) {
        // The new observer gets the current list at once, on the caller's thread, and then
        // replaces any previous one, because only one is held.
        observer.onChanged(records)
        obs = observer
    }

    fun removeObserver(observer: Observer<List<RecordWithAll>>) {
        // Identity check, so removing an observer that was already replaced keeps the newer one.
        if (obs === observer) {
            obs = null
        }
    }
}
