/*
 * Observes RecordHelper's live list of recent records, inserts a record with two image items on a
 * worker thread, and waits until the list publishes that record with its items. One item's file
 * was written and the other's never was, so only the written one may appear. The observer is
 * removed at the end so the singleton stops calling into this test.
 */
package com.quavitia.tools.file.share.data.room

import android.net.Uri
import androidx.lifecycle.Observer
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.createRecord
import com.quavitia.tools.file.share.waitFor
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The live "recent" list: RecordHelper publishes stored records, without the items whose files
 * are gone.
 */
@RunWith(RobolectricTestRunner::class)
class RecordHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recentListPublishesRecordsWithoutMissingFiles() {
        var latest: List<RecordWithAll> = emptyList()
        val observer = Observer<List<RecordWithAll>> { latest = it }
        val recentList = RecordHelper.getInstance(app)
        // Observed before the insert, so every publish after it lands in latest.
        recentList.addObserver(observer)

        val here = File(app.cacheDir, "here.jpg").apply { writeText("x") }
        val executor = Executors.newSingleThreadExecutor()
        // Room calls run here, off the main thread; get waits up to 20 seconds and hands back the
        // new record id.
        val recordId = executor.submit<Int> {
            val record = createRecord(2, User("peer"))
            record.recordId = AppDatabase.getInstance(app).recordDao().insertRecord(record).toInt()
            // The second file is never created, so its item points at nothing on disk.
            val items = listOf(here, File(app.cacheDir, "never-written.jpg")).mapIndexed { i, file ->
                ImageInfo("image/jpeg", file.name, 1, "DCIM/${file.name}").apply {
                    // mediaId 40 and 41 keep the two items apart.
                    recordId = record.recordId.toLong(); mediaId = 40L + i
                    fileUri = Uri.fromFile(file); setFinishReceive()
                }
            }
            DataHelper.getInstance(app).insertTransferData(*items.toTypedArray())
            record.recordId
        }.get(20, TimeUnit.SECONDS)
        executor.shutdown()

        // The record row comes before its items, so wait for the list that holds them.
        val published = waitFor("the record with its items") {
            latest.singleOrNull { it.record.recordId == recordId }?.takeIf { it.image.isNotEmpty() }
        }
        // Only the item whose file exists survives in the published record.
        assertEquals(listOf("here.jpg"), published.image.map { it.displayName })
        recentList.removeObserver(observer)
    }
}
