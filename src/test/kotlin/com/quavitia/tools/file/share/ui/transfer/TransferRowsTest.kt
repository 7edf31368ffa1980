/*
 * Tests TransferRvData.dataChange and the summary screen's counters without any transfer running.
 * Twelve images, a PDF and a folder become a fixed sequence of row types. The images are grouped
 * into strips of at most five, and every item gets the same positive record id. A separate test
 * passes a hand-built row list to TransferCompleteActivity.openIt and reads the counts back from
 * the intent it starts.
 */
package com.quavitia.tools.file.share.ui.transfer

import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.ui.transfer.TransferCompleteActivity.Companion.TransferCompleteInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * How a transferred list becomes the rows of the transfer screen, and what the summary counts.
 */
@RunWith(RobolectricTestRunner::class)
class TransferRowsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The peer named on every row, in both tests.
     */
    private val user = User("peer", "default")

    @Test
    fun aListBecomesHeaderImageStripsOfFiveAndOneRowPerFile() = runBlocking {
        // Images 1 to 12, each given its number as the last constructor argument, so every image
        // is distinct.
        val images = (1..12).map { ImageInfo("image/png", "i$it.png", 10, "Pictures", it.toLong()) }
        val doc = DocumentInfo("application/pdf", "a.pdf", 10, "Download", 20)
        val folder = FolderInfo("trip", 10, "Download/trip")
        // dataChange is a suspend function, which is why this test body runs inside runBlocking.
        val rows = TransferRvData.dataChange(app, TransferRvData.TITLE_TARGET_RV_, user, images + doc + folder)

        // Ten rows in all. The three type 3 rows hold the images, and each of the other two items
        // gets a type 4 row.
        assertEquals(
            listOf(0, 2, 3, 3, 3, 2, 4, 2, 4, -1),
            rows.map { it.type }
        )
        // Twelve images split into strips of five: 5 + 5 + 2 = 12. The last strip holds the
        // remainder.
        assertEquals(listOf(5, 5, 2), rows.filter { it.type == 3 }.map { it.dataList.size })
        // Every item is tied to the one record made for this list.
        val recordIds = (images + doc + folder).map { it.recordId }.toSet()
        assertEquals(1, recordIds.size)
        // A positive id shows that dataChange wrote the record id back into the items themselves.
        assertTrue(recordIds.single() > 0)
    }

    @Test
    fun theSummaryCountsOnlyTheReceivedRows() {
        // Only created, not set up, because the host only needs to start the summary activity.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        // The expected counts take two images from the type 3 row and one apk from the first type
        // 4 row. The VideoInfo in the type 4 row after the type 1 row is not counted, so video
        // stays 0.
        val received = listOf(
            TransferRvData(0, user, "0", emptyList()),
            TransferRvData(3, user, "image/*", listOf(
                ImageInfo("image/png", "a.png", 1, ""), ImageInfo("image/png", "b.png", 1, "")
            )),
            TransferRvData(4, user, "", listOf(ApkInfo("app", 1, ""))),
            TransferRvData(1, user, "1", emptyList()),
            TransferRvData(4, user, "", listOf(VideoInfo("video/mp4", "v.mp4", 1, "")))
        )
        TransferCompleteActivity.openIt(host, User("me", "default"), user, 3, "1MB/S", received.toMutableList())

        // The counts travel as a Serializable extra under "info". assertEquals compares the whole
        // object, so every counter field must match.
        val info = shadowOf(host).nextStartedActivity.getSerializableExtra("info") as TransferCompleteInfo
        assertEquals(TransferCompleteInfo(folderNum = 0, apkNum = 1, video = 0, image = 2, audio = 0), info)
    }
}
