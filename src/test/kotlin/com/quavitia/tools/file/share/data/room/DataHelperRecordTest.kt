/*
 * Stores a transfer record and its received items through DataHelper and AppDatabase, reads them
 * back and checks that deleting the record takes its items with it. Every call runs on a worker
 * thread through offMain, since Room refuses the main thread. Each item is marked finished and
 * given a real cache file, because loading drops any item whose file no longer exists. The second
 * test deletes one file after the insert to show that check happens on load. The database is a
 * shared singleton, so results are filtered to this test's record.
 */
package com.quavitia.tools.file.share.data.room

import android.net.Uri
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.createRecord
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The transfer-record database ("share-ma-db") through DataHelper, as IoTransfer stores received
 * items: a record with items comes back from the DAOs and is deleted with them.
 */
@RunWith(RobolectricTestRunner::class)
class DataHelperRecordTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Room refuses the main thread, as the app's callers run off it. */
    private fun <T> offMain(block: () -> T): T {
        // A new single-thread executor per call. Shutting it down in finally lets its thread end
        // even when the block throws or the 20-second wait times out; get rethrows a failed
        // assertion wrapped in ExecutionException.
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { block() }).get(20, TimeUnit.SECONDS)
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Writes one character so the file exists when loading checks for it.
     */
    private fun receivedFile(name: String): Uri {
        val file = File(app.cacheDir, name).apply { writeText("x") }
        return Uri.fromFile(file)
    }

    @Test
    fun recordWithItemsIsStoredReadBackAndDeleted() = offMain {
        val helper = DataHelper.getInstance(app)
        val database = AppDatabase.getInstance(app)
        val record = createRecord(1, User("peer", "green"))
        // insertRecord returns the new row id; it is copied into the record so the items can point
        // at it.
        record.recordId = database.recordDao().insertRecord(record).toInt()
        assertTrue(record.recordId > 0)

        val image = ImageInfo("image/jpeg", "a.jpg", 10, "DCIM/a.jpg").apply {
            recordId = record.recordId.toLong(); mediaId = 7; hash = 99
            fileUri = receivedFile("a.jpg"); setFinishReceive()
        }
        val document = DocumentInfo("application/pdf", "b.pdf", 20, "Download/b.pdf").apply {
            recordId = record.recordId.toLong(); mediaId = 8
            fileUri = receivedFile("b.pdf"); setFinishReceive()
        }
        // Both items are inserted in one call; each gets its own table id back, checked on the
        // next line.
        helper.insertTransferData(image, document)
        assertTrue(image.imageId > 0 && document.documentId > 0)
        assertEquals("the caller keeps its own hash", 99L, image.hash)

        // Other tests write into the same database, so only rows carrying this record's id are
        // compared.
        val ofRecord = { list: List<TransferData> -> list.filter { it.recordId == record.recordId.toLong() } }
        val images = ofRecord(helper.loadImageRecord())
        assertEquals(listOf("a.jpg"), images.map { it.displayName })
        assertEquals(image.fileUri, images[0].fileUri)
        assertEquals(record.recordId.toLong(), images[0].recordId)
        assertEquals(listOf("b.pdf"), ofRecord(helper.loadDocument()).map { it.displayName })

        // Deleting the record must clear its image and document rows too, not only the record row.
        helper.deleteRecord(record)
        assertFalse(database.recordDao().isHas(record.recordId))
        assertTrue(ofRecord(helper.loadImageRecord()).isEmpty())
        assertTrue(ofRecord(helper.loadDocument()).isEmpty())
    }

    @Test
    fun loadRecordDropsItemsWhoseFileIsGone() = offMain {
        val helper = DataHelper.getInstance(app)
        val kept = ImageInfo("image/png", "kept.png", 5, "Pictures/kept.png").apply {
            mediaId = 1; fileUri = receivedFile("kept.png"); setFinishReceive()
        }
        val goneUri = receivedFile("gone.png")
        val gone = ImageInfo("image/png", "gone.png", 5, "Pictures/gone.png").apply {
            mediaId = 2; fileUri = goneUri; setFinishReceive()
        }
        helper.insertTransferData(kept, gone)
        // Deleted after the insert, so when loadImageRecord runs the row exists but its file does
        // not.
        File(goneUri.path!!).delete()

        val names = helper.loadImageRecord().map { it.displayName }
        assertTrue(names.contains("kept.png"))
        assertFalse(names.contains("gone.png"))
    }
}
