/*
 * Tests how ViewHelper and the viewer activities open received items. A folder tree is stored in
 * the database and opened in FolderViewActivity, where clicks walk down the tree and the back
 * button walks up until the screen finishes. An image looked up by media id in
 * RecordTestMediaStore gets its name as the toolbar title. An APK file leaves as an install intent
 * whose content URI comes from the file provider. A single DocumentViewActivity, built lazily,
 * serves as the starting activity for every test.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.room.AppDatabase
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.ui.view.RecordTestMediaStore.Companion.idleUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ViewerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so a test that never touches host never sets up DocumentViewActivity.
     */
    private val host by lazy { Robolectric.buildActivity(DocumentViewActivity::class.java).setup().get() }

    /**
     * Builds a folder record with status -5. Each child is set to level 1 and put into
     * childFolderSend, keyed by the child's hashCode4Default.
     */
    private fun folder(name: String, path: String, vararg children: FolderInfo) =
        FolderInfo(name, 0, path).apply {
            status = -5
            children.forEach { it.level = 1; childFolderSend[it.hashCode4Default] = it }
        }

    private fun FolderViewActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * mapNotNull drops adapter rows with no data, so only rows that name an item are compared.
     */
    private fun FolderViewActivity.names(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rv_folder_view)
        return (rv.adapter as com.quavitia.tools.file.share.ui.record.RecordAdapter).data.mapNotNull { it.data?.displayName }
    }

    /**
     * Measures the list 4000 pixels tall so the target row is laid out and has a view holder. A
     * missing name gives index -1, findViewHolderForAdapterPosition returns null, and the !!
     * throws.
     */
    private fun FolderViewActivity.open(name: String) {
        val rv = findViewById<RecyclerView>(R.id.rv_folder_view)
        val row = (rv.adapter as com.quavitia.tools.file.share.ui.record.RecordAdapter).data
            .indexOfFirst { it.data?.displayName == name }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.cl_default_record).performClick()
    }

    @Test
    fun aReceivedFolderOpensInFolderViewAndBackWalksUpItsParents() {
        // Built from the bottom up, because each folder takes its already built children.
        val morning = folder("Morning", "/received/Trip/Day1/Morning")
        val day1 = folder("Day1", "/received/Trip/Day1", morning)
        val trip = folder("Trip", "/received/Trip", day1)
        // Database work runs on the IO dispatcher. Clearing every table first makes sure only this
        // tree is stored.
        runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(app).clearAllTables()
            DataHelper.getInstance(app).insertTransferData(trip)
        }

        // The intent is checked by class name, then used to build the real FolderViewActivity.
        ViewHelper.openIt(host, trip)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FolderViewActivity::class.java.name, intent.component?.className)
        val act = Robolectric.buildActivity(FolderViewActivity::class.java, intent).setup().get()
        // idleUntil returns whether the condition ever held, so a screen that never shows the
        // expected rows fails this assert instead of hanging.
        assertTrue(idleUntil { act.names() == listOf("Day1") })

        act.open("Day1")
        assertTrue(idleUntil { act.names() == listOf("Morning") })
        act.open("Morning")
        assertTrue(idleUntil { act.title() == "Morning" && act.names().isEmpty() })

        // Each back press goes up one level, showing the parent's title and its children again:
        // Morning goes back to Day1, then Trip.
        act.onBackPressed()
        assertTrue(idleUntil { act.title() == "Day1" && act.names() == listOf("Morning") })
        act.onBackPressed()
        assertTrue(idleUntil { act.title() == "Trip" && act.names() == listOf("Day1") })
        // At the top folder, back finishes the activity.
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun anImageOpensInTheImageViewerTitledWithItsName() {
        // Two images, so the lookup has to pick the row by id. mediaId 9 must give sunset.jpg and
        // not beach.jpg.
        RecordTestMediaStore.install().apply {
            add(7, "beach.jpg", "image/jpeg")
            add(9, "sunset.jpg", "image/jpeg")
        }
        val image = ImageInfo("image/jpeg", "sunset.jpg", 1, "").apply { mediaId = 9 }
        ImageViewActivity.openIt(host, image)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, intent.component?.className)
        val act = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { act.findViewById<Toolbar>(R.id.toolbar).title?.toString() == "sunset.jpg" })
    }

    @Test
    fun aReceivedApkGoesToTheInstallerThroughTheFileProvider() {
        // A real file in app storage, so the file provider has something to resolve.
        val file = java.io.File(app.filesDir, "game.apk").apply { writeText("apk") }
        val apk = ApkInfo("game", 3, file.absolutePath).apply { fileUri = Uri.fromFile(file) }
        ViewHelper.openIt(host, apk)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file URI given to openIt comes back as a content URI under the app's file provider
        // authority, with read permission granted to the receiver. The flag is checked by a
        // bitwise AND because other flags may be set too.
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.quavitia.tools.file.share.fileProvider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
