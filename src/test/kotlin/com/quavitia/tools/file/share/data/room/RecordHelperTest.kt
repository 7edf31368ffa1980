package com.quavitia.tools.file.share.data.room

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Observer
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.createRecord
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        recentList.addObserver(observer)

        val here = File(app.cacheDir, "here.jpg").apply { writeText("x") }
        val executor = Executors.newSingleThreadExecutor()
        val recordId = executor.submit<Int> {
            val record = createRecord(2, User("peer"))
            record.recordId = AppDatabase.getInstance(app).recordDao().insertRecord(record).toInt()
            val items = listOf(here, File(app.cacheDir, "never-written.jpg")).mapIndexed { i, file ->
                ImageInfo("image/jpeg", file.name, 1, "DCIM/${file.name}").apply {
                    recordId = record.recordId.toLong(); mediaId = 40L + i
                    fileUri = Uri.fromFile(file); setFinishReceive()
                }
            }
            DataHelper.getInstance(app).insertTransferData(*items.toTypedArray())
            record.recordId
        }.get(20, TimeUnit.SECONDS)
        executor.shutdown()

        repeat(150) {
            // The record row comes before its items, so wait for the list that holds them.
            if (latest.any { it.record.recordId == recordId && it.image.isNotEmpty() }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val published = latest.single { it.record.recordId == recordId }
        assertEquals(listOf("here.jpg"), published.image.map { it.displayName })
        recentList.removeObserver(observer)
    }
}
