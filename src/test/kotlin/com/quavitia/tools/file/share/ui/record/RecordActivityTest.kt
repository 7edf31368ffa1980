/*
 * Drives RecordActivity against records written straight into the Room database. setUp empties
 * every table and stores one received video and one received document built by received. Each test
 * then starts the activity and waits with idleUntil for the tab fragments' adapters to fill. page
 * switches the ViewPager tab and returns the fragment at that index, and names reads the display
 * names of the rows that carry data, skipping header rows. The last test calls RecordLoader
 * directly to check how rows are grouped under date headers.
 */
package com.quavitia.tools.file.share.ui.record

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.data.room.AppDatabase
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.p2p.SendScanPPActivity
import com.quavitia.tools.file.share.ui.view.RecordTestMediaStore.Companion.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RecordActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var video: VideoInfo
    private lateinit var document: DocumentInfo
    private lateinit var videoFile: File

    /** A finished received record whose file exists, so the loaders keep it. */
    private fun <T : TransferData> received(data: T): T = data.apply {
        // Each record gets a one-character file in filesDir named after it, with path and fileUri
        // both pointing there; status is set to -5 as it stands.
        val file = File(app.filesDir, displayName).apply { writeText("x") }
        path = file.absolutePath
        fileUri = Uri.fromFile(file)
        status = -5
    }

    /** Room refuses the main thread, as in the app, where records are written by the transfer services. */
    private fun store(vararg data: TransferData) =
        runBlocking(Dispatchers.IO) { DataHelper.getInstance(app).insertTransferData(*data) }

    @Before
    fun setUp() {
        // The database is a process-wide singleton, so rows from an earlier test are still there.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // A size of 1 and an empty folder path; only names and types matter to these tests.
        video = received(VideoInfo("video/mp4", "clip.mp4", 1, ""))
        document = received(DocumentInfo("application/pdf", "notes.pdf", 1, ""))
        // Kept so the delete test can check that the file itself disappears.
        videoFile = File(video.path)
        store(video, document)
    }

    private fun start(): RecordActivity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()

    private fun RecordActivity.page(index: Int): RecordFragment {
        // Selects the tab first, then returns the fragment at the same position in the manager's
        // list; this relies on that list being in tab order.
        findViewById<ViewPager>(R.id.vp_record_sm).currentItem = index
        return supportFragmentManager.fragments[index] as RecordFragment
    }

    /**
     * Rows with null data are headers and are left out.
     */
    private fun RecordFragment.names() = adapter.data.mapNotNull { it.data?.displayName }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun recordsAreShownUnderTheTabOfTheirType() {
        val act = start()
        val folders = act.page(0)
        val videos = act.page(2)
        assertTrue(idleUntil { folders.names().isNotEmpty() && videos.names().isNotEmpty() })
        // The document is listed under tab 0 and the video under tab 2, while tabs 1 and 3 stay
        // empty.
        assertEquals(listOf("notes.pdf"), folders.names())
        assertEquals(listOf("clip.mp4"), videos.names())
        assertTrue(act.page(1).names().isEmpty() && act.page(3).names().isEmpty())
    }

    @Test
    fun deleteRemovesTheSelectedRecordAfterConfirming() {
        val act = start()
        val videos = act.page(2)
        assertTrue(idleUntil { videos.names().isNotEmpty() })
        shadowOf(act).clickMenuItem(R.id.toolbar_edit)
        shadowOf(act).clickMenuItem(R.id.toolbar_choose_all)
        // Choose all on the video tab selects the video and nothing else.
        assertEquals(listOf(video.displayName), videos.getSelectData().map { it.displayName })
        act.findViewById<View>(R.id.iv_delete_record_sm).performClick()
        // Until the delete is confirmed, the file is still on disk.
        assertTrue(videoFile.exists())
        confirm()
        assertTrue(idleUntil { videos.names().isEmpty() })
        assertFalse(videoFile.exists())
        // The screen leaves selection mode after the delete, and the document tab is untouched.
        assertFalse(act.status4select)
        assertTrue(idleUntil { act.page(0).names() == listOf("notes.pdf") })
    }

    @Test
    fun resendPutsTheSelectionIntoSelectHelperAndOpensTheSendScreen() {
        val act = start()
        val folders = act.page(0)
        assertTrue(idleUntil { folders.names().isNotEmpty() })
        shadowOf(act).clickMenuItem(R.id.toolbar_edit)
        // Nothing is selected yet: the send button does nothing.
        act.findViewById<View>(R.id.iv_send_record_sm).performClick()
        // No dialog has been shown at this point.
        assertEquals(null, ShadowDialog.getLatestDialog())
        shadowOf(act).clickMenuItem(R.id.toolbar_choose_all)
        act.findViewById<View>(R.id.iv_send_record_sm).performClick()
        confirm()
        assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        // The selection is handed to SelectHelper.waitInfo before the send screen opens.
        assertEquals(listOf("notes.pdf"), SelectHelper.waitInfo.map { it.displayName })
        assertEquals(
            SendScanPPActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component?.className
        )
    }

    @Test
    fun aFolderRecordDrillsDownIntoItsChildren() {
        // The child is at level 1 and sits in the parent's childFolderSend under hashCode4Default;
        // only the parent is stored.
        val child = received(FolderInfo("Day1", 0, "/received/Trip/Day1")).apply { level = 1 }
        val parent = received(FolderInfo("Trip", 0, "/received/Trip"))
        parent.childFolderSend[child.hashCode4Default] = child
        store(parent)
        // The controller is kept so the activity can be recreated later in the test.
        val controller = Robolectric.buildActivity(RecordActivity::class.java).setup()
        var folders = controller.get().page(0) as FolderRecordFragment
        assertTrue(idleUntil { "Trip" in folders.names() })
        val row = folders.adapter.data.indexOfFirst { it.data?.displayName == "Trip" }
        folders.requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // A 4000 pixel tall layout gives the RecyclerView room to bind the Trip row's holder.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 4000)
            findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.cl_default_record).performClick()
        }
        // The folder counts as open when the last child fragment is a FolderChildRecordFragment
        // listing only Day1.
        val opened = { (folders.childFragmentManager.fragments.lastOrNull() as? FolderChildRecordFragment)?.names() == listOf("Day1") }
        assertTrue(idleUntil(opened))
        // Turning the screen keeps the opened folder on show.
        controller.recreate()
        // Recreation builds new fragments, so the page is looked up again.
        folders = controller.get().page(0) as FolderRecordFragment
        assertTrue(idleUntil(opened))
        assertEquals(View.VISIBLE, folders.requireView().findViewById<View>(R.id.fragment).visibility)
        // The first back press closes the child: onBackF returns true and the child fragments are
        // removed.
        assertTrue(folders.onBackF())
        assertTrue(idleUntil { folders.childFragmentManager.fragments.isEmpty() })
    }

    @Test
    fun recordsMoreThanADayApartGetTheirOwnDateHeader() {
        // Times are offsets from the video's own lastModified: same_day.mp4 is 3600 earlier and
        // older.mp4 is 3 * 24 * 3600 = 259,200 earlier.
        val now = video.lastModified
        store(
            received(VideoInfo("video/mp4", "same_day.mp4", 1, "")).apply { lastModified = now - 3600 },
            received(VideoInfo("video/mp4", "older.mp4", 1, "")).apply { lastModified = now - 3 * 24 * 3600 },
        )
        // Loads the rows straight from RecordLoader off the main thread, with no activity
        // involved.
        val rows = runBlocking(Dispatchers.IO) { RecordLoader.loadRecord(app, RecordLoader.RECORD_VIDEO_LOADER) }
        // Expected order: a header counting 2 for clip.mp4 and same_day.mp4, then a header
        // counting 1 for older.mp4. Header rows have null data and are shown here as title plus
        // their count.
        assertEquals(
            listOf("title 2", "clip.mp4", "same_day.mp4", "title 1", "older.mp4"),
            rows.map { it.data?.displayName ?: "title ${it.count}" }
        )
        // Every data row carries ITEM_VIDEO_RECORD.
        assertTrue(rows.filter { it.data != null }.all { it.itemType == RecordData.ITEM_VIDEO_RECORD })
    }
}
