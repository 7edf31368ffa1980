/*
 * Robolectric tests for LocalActivity, the picker for choosing what to send. setUp clears the
 * shared SelectHelper selection, installs a fake media store with two videos, an image and a song,
 * and adds one installed package. Each test opens the picker through LocalActivity.startActivity
 * from a host activity and switches the LocalFragment ViewPager to a tab. It then reads names from
 * the node adapters of the NodeSubFragment pages, or taps rows, and checks SelectHelper and the
 * selected(n) label. Other tests register their own content providers for the document chooser and
 * contacts, use the Room database for recent records, or set the Wi-Fi and location state the send
 * button checks.
 */
package com.quavitia.tools.file.share.ui.show

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.DocumentsContract.Document
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.google.android.material.tabs.TabLayout
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.data.createRecord
import com.quavitia.tools.file.share.data.room.AppDatabase
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.helper.byteToMB
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.activity.SendPermissionActivity
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordNode
import com.quavitia.tools.file.share.ui.show.dialog.SelectedListDialog
import com.quavitia.tools.file.share.ui.show.fragment.ContactFragment
import com.quavitia.tools.file.share.ui.show.fragment.ContactTypeNode
import com.quavitia.tools.file.share.ui.show.fragment.LocalFragment
import com.quavitia.tools.file.share.ui.show.fragment.RecentFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.ApkSubInstalledFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubFilesFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.ImageSubFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.MusicSubFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.NodeSubFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.VideoSubVideoFragment
import com.quavitia.tools.file.share.ui.view.RecordTestMediaStore
import com.quavitia.tools.folder.FolderNode
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocalActivityTest {
    /**
     * A getter, so each use reads the application Robolectric made for the current test rather
     * than one held from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The send screen's class name, compared with the component of started intents.
     */
    private val SEND_SCAN = "com.quavitia.tools.file.share.ui.p2p.SendScanPPActivity"

    @Before
    fun setUp() {
        // SelectHelper is global, so a selection left by an earlier test would change the counts
        // and sizes checked here.
        SelectHelper.clear()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        RecordTestMediaStore.install().apply {
            add(1, "beach.mp4", "video/mp4")
            add(2, "party.mp4", "video/mp4")
            add(3, "sun.jpg", "image/jpeg")
            add(4, "song.mp3", "audio/mpeg")
        }
        // The app tab is expected to list this package as "Notes Pro.apk", from nonLocalizedLabel.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.notes"
                sourceDir = "/data/app/com.example.notes/base.apk"
                publicSourceDir = sourceDir
                nonLocalizedLabel = "Notes Pro"
            }
        })
    }

    @After
    fun tearDown() = SelectHelper.clear()

    /** Runs the main looper, 50 ms of clock at a time so coroutine delays pass, for up to ~6 s. */
    private fun idleUntil(done: () -> Boolean): Boolean = waitFor("the picker's state", Duration.ofMillis(50)) { done() }

    /** Opens the picker the way MainActivity's Send button does. */
    private fun openPicker(): LocalActivity {
        // A plain host activity lets LocalActivity.startActivity build its intent, which is then
        // captured and used to create LocalActivity with the same extras.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        LocalActivity.startActivity(host, 1)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(LocalActivity::class.java.name, intent.component?.className)
        val act = Robolectric.buildActivity(LocalActivity::class.java, intent).setup().get()
        // The picker counts as ready once the LocalFragment progress bar is GONE.
        assertTrue(idleUntil { localFragment(act)?.view?.findViewById<View>(R.id.progress_bar_local)?.visibility == View.GONE })
        return act
    }

    private fun localFragment(act: LocalActivity) =
        act.supportFragmentManager.findFragmentByTag(LocalFragment.TAG) as? LocalFragment

    /**
     * Depth-first list of a fragment and every fragment nested in its child managers, because the
     * tab pages and their sub-pages sit several levels down.
     */
    private fun allFragments(f: Fragment): List<Fragment> =
        listOf(f) + f.childFragmentManager.fragments.flatMap { allFragments(it) }

    /**
     * Recursively flattens groups and their children into one list; a null child list counts as
     * empty.
     */
    private fun flat(nodes: Collection<BaseNode>?): List<BaseNode> =
        nodes.orEmpty().flatMap { listOf(it) + flat(it.childNode) }

    private inline fun <reified T : NodeSubFragment> names(act: LocalActivity): List<String> {
        // Only pages with a created view count, and distinct drops a file that shows up in more
        // than one node or page.
        return allFragments(localFragment(act)!!).filterIsInstance<T>().filter { it.view != null }
            .flatMap { flat(it.nodeAdapter.data) }.filterIsInstance<DataNode>().map { it.data.displayName }
            .distinct().sorted()
    }

    private fun showTab(act: LocalActivity, index: Int) {
        // The tests use index 1 for the folder page, 2 for apps, 3 for videos, 4 for images, 5 for
        // music and 6 for contacts.
        localFragment(act)!!.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = index
    }

    private fun selectedText(act: LocalActivity) =
        localFragment(act)!!.requireView().findViewById<TextView>(R.id.tvSelected).text.toString()

    @Test
    fun opensWithSevenTabsOverMediaStoreVideosAndInstalledApps() {
        val act = openPicker()
        // The picker is expected to open with exactly seven tabs.
        assertEquals(7, localFragment(act)!!.requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)

        showTab(act, 3)
        assertTrue(idleUntil { names<VideoSubVideoFragment>(act).size == 2 })
        assertEquals(listOf("beach.mp4", "party.mp4"), names<VideoSubVideoFragment>(act))

        showTab(act, 2)
        // The first argument is the failure message, showing the names the app page had when the
        // wait ran out.
        assertTrue(names<ApkSubInstalledFragment>(act).toString(), idleUntil { "Notes Pro.apk" in names<ApkSubInstalledFragment>(act) })

        showTab(act, 4)
        assertTrue(idleUntil { names<ImageSubFragment>(act) == listOf("sun.jpg") })
        showTab(act, 5)
        assertTrue(idleUntil { names<MusicSubFragment>(act) == listOf("song.mp3") })
    }

    @Test
    fun turningTheScreenKeepsOneRootListOnTheFilesPage() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        LocalActivity.startActivity(host, 1)
        val controller = Robolectric.buildActivity(LocalActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // recreate() rebuilds the activity as a configuration change would, so restored fragments
        // and newly made ones could both appear.
        controller.recreate()
        val files = waitFor("the files page", Duration.ofMillis(50)) {
            // singleOrNull stays null while there are two files pages, so the wait only ends when
            // exactly one exists.
            localFragment(controller.get())?.let { allFragments(it) }?.filterIsInstance<FolderSubFilesFragment>()?.singleOrNull()
        }
        // A single back-stack entry and one child fragment show that the root list was not added
        // twice.
        assertEquals(1, files.childFragmentManager.backStackEntryCount)
        assertEquals(1, files.childFragmentManager.fragments.size)
    }

    @Test
    fun selectTwoFilesAndAFolderRemoveOneInTheSelectedDialogAndSend() {
        // Wi-Fi on, with location granted, lets send go straight to the scan screen.
        setSendState(wifiOn = true)
        val act = openPicker()
        showTab(act, 3)
        assertTrue(idleUntil { names<VideoSubVideoFragment>(act).size == 2 })
        // Tap both video rows, as a person picks them.
        val rv = allFragments(localFragment(act)!!).filterIsInstance<VideoSubVideoFragment>()
            .first { it.view != null }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        for (title in listOf("beach.mp4", "party.mp4")) {
            // Rows are looked up afresh: a tap refreshes the list and rebinds its rows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == title }
                .findViewById<View>(R.id.iv_choose_item_sub_).performClick()
        }
        // And one folder, as the Folder page selects a directory.
        val pictures = FolderNode("Root").putIfAbsent("storage").putIfAbsent("emulated")
            .putIfAbsent("0").putIfAbsent("Pictures").apply { size = 5000 }
        SelectHelper.addDirNode(pictures)

        val selected = app.getString(R.string.selected_sm)
        // Two videos plus the folder make 3, and the failure message shows what SelectHelper held.
        assertTrue(SelectHelper.waitInfo.map { it.displayName }.toString(), idleUntil { selectedText(act) == "$selected(3)" })
        // Each fake video counts as 1024 bytes, so the total is 1024 + 1024 + 5000 = 7048.
        assertEquals(1024L + 1024L + 5000L, SelectHelper.selectedSize)

        localFragment(act)!!.requireView().findViewById<View>(R.id.tvSelected).performClick()
        var shown: SelectedListDialog? = null
        assertTrue(idleUntil {
            shown = localFragment(act)!!.childFragmentManager.findFragmentByTag("LocalSelectedListDialog") as? SelectedListDialog
            shown?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 3
        })
        val dialog = shown!!
        // The dialog shows the same total, formatted by byteToMB, so the expected text comes from
        // that helper.
        assertEquals(byteToMB(7048L), dialog.requireView().findViewById<TextView>(R.id.tvSize).text.toString())

        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The title is read before the row is cleared, so the test can check afterwards that this
        // item left SelectHelper.
        val removed = list.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString()
        list.getChildAt(0).findViewById<View>(R.id.ivClear).performClick()
        assertTrue(idleUntil { list.childCount == 2 && selectedText(act) == "$selected(2)" })
        assertEquals(2, SelectHelper.waitInfoSize)
        assertTrue(SelectHelper.waitInfo.none { it.displayName == removed })

        localFragment(act)!!.requireView().findViewById<View>(R.id.tvSend).performClick()
        // The two remaining items stay selected when the send screen opens.
        assertEquals(SEND_SCAN, shadowOf(act).nextStartedActivity?.component?.className)
        assertEquals(2, SelectHelper.waitInfoSize)
    }

    private fun rows(f: Fragment): List<View> =
        f.requireView().findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    @Test
    fun onePhotoTileIsTickedAndUntickedOnItsOwn() {
        val act = openPicker()
        showTab(act, 4)
        assertTrue(idleUntil { names<ImageSubFragment>(act) == listOf("sun.jpg") })
        val page = allFragments(localFragment(act)!!).filterIsInstance<ImageSubFragment>().first { it.view != null }
        val selected = app.getString(R.string.selected_sm)
        // Tapping the same tile twice should give a count of 1 and then 0.
        for (count in listOf(1, 0)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A photo tile is recognised by its own check view, and the group header below by
            // iv_choose_group_sub_.
            val tile = rows(page).first { it.findViewById<View>(R.id.iv_choose_item_record_) != null }
            assertEquals(View.VISIBLE, tile.findViewById<View>(R.id.iv_choose_item_record_).visibility)
            tile.performClick()
            assertTrue(idleUntil { selectedText(act) == "$selected($count)" })
        }
        // The group check selects every photo in its group, which here is only sun.jpg, so the
        // count goes back to 1.
        rows(page).first { it.findViewById<View>(R.id.iv_choose_group_sub_) != null }
            .findViewById<View>(R.id.iv_choose_group_sub_).performClick()
        assertTrue(idleUntil { selectedText(act) == "$selected(1)" })
        localFragment(act)!!.requireView().findViewById<View>(R.id.tvSelected).performClick()
        assertTrue(idleUntil {
            (localFragment(act)!!.childFragmentManager.findFragmentByTag("LocalSelectedListDialog") as? SelectedListDialog)
                ?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.getChildAt(0)
                ?.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == "sun.jpg"
        })
    }

    @Test
    fun deletingARecordOnTheRecentTabRemovesItsFileRows() {
        val db = AppDatabase.getInstance(app)
        val ids = runBlocking(Dispatchers.IO) {
            // The recent tab reads from the database, so it is emptied first and then given two
            // records, each with one received video file.
            db.clearAllTables()
            (1..2).map { n ->
                val record = createRecord(0, User("peer$n"))
                // The id Room assigns is written back to the record and later to the transfer row,
                // which links the file to its record.
                record.recordId = db.recordDao().insertRecord(record).toInt()
                val file = File(app.filesDir, "r$n.mp4").apply { writeText("x") }
                DataHelper.getInstance(app).insertTransferData(VideoInfo("video/mp4", file.name, 1, file.path).apply {
                    recordId = record.recordId.toLong(); fileUri = Uri.fromFile(file); setFinishReceive()
                })
                record.recordId
            }
        }
        val act = openPicker()
        val recent = allFragments(localFragment(act)!!).filterIsInstance<RecentFragment>().first()
        val recordRows = { recent.nodeAdapter.data.filterIsInstance<RecordNode>().map { it.record.recordId } }
        // The wait needs both records in the adapter and both delete buttons bound in the visible
        // rows.
        assertTrue(idleUntil { recordRows().sorted() == ids && rows(recent).count { it.findViewById<View>(R.id.iv_record_delete_sub) != null } == 2 })
        // The adapter mixes record nodes with other nodes, so the position is searched in its data
        // rather than assumed.
        val row = recent.nodeAdapter.data.indexOfFirst { (it as? RecordNode)?.record?.recordId == ids[0] }
        recent.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!
            .itemView.findViewById<View>(R.id.iv_record_delete_sub).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { recordRows() == listOf(ids[1]) })
        runBlocking(Dispatchers.IO) {
            assertFalse(db.recordDao().isHas(ids[0]))
            // Only r2.mp4 is left among the video rows, so deleting record one also removed its
            // file rows.
            assertEquals(listOf("r2.mp4"), DataHelper.getInstance(app).loadVideoRecord().map { it.displayName })
        }
    }

    /**
     * Grants location and enables GPS so that only the Wi-Fi switch decides where send leads.
     */
    private fun setSendState(wifiOn: Boolean) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(wifiOn)
    }

    private fun pressSend(act: LocalActivity): String? {
        // Selects a PDF straight through SelectHelper without the UI; the wait after it is not
        // asserted.
        SelectHelper.addWaitInfo(DocumentInfo("application/pdf", "a.pdf", 10, "/storage/emulated/0/a.pdf", 11))
        idleUntil { selectedText(act).endsWith("(1)") }
        localFragment(act)!!.requireView().findViewById<View>(R.id.tvSend).performClick()
        // Returns the class name of the activity send started, or null if none was started.
        return shadowOf(act).nextStartedActivity?.component?.className
    }

    @Test
    fun sendWithWifiOffOpensThePermissionScreen() {
        setSendState(wifiOn = false)
        val act = openPicker()
        assertEquals(SendPermissionActivity::class.java.name, pressSend(act))
    }

    @Test
    fun permissionScreenShowsWhatIsMissingAndGoesOnOnceWifiIsOn() {
        setSendState(wifiOn = false)
        // mIsReceive is static, so it is set before the activity is built; false puts the screen
        // in send mode.
        SendPermissionActivity.mIsReceive = false
        val act = Robolectric.buildActivity(SendPermissionActivity::class.java).setup().get()
        // With Wi-Fi off its prompt shows and its tick is hidden, while location is already
        // granted and shows its tick.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tv_open_wifi).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.iv_have_wifi).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.iv_have_location).visibility)

        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(true)
        act.findViewById<View>(R.id.tv_open_wifi).performClick()
        // Once Wi-Fi is on, the prompt continues to the scan screen and this screen finishes.
        assertEquals(SEND_SCAN, shadowOf(act).nextStartedActivity?.component?.className)
        assertTrue(act.isFinishing)
    }

    /** A document provider answering the rows the file chooser hands back. */
    class PickedDocs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            val id = uri.lastPathSegment!!
            val row = mapOf(
                Document.COLUMN_DOCUMENT_ID to "document:$id", Document.COLUMN_MIME_TYPE to "application/pdf",
                Document.COLUMN_DISPLAY_NAME to "picked$id.pdf", Document.COLUMN_SIZE to 300
            )
            // The projection must be non-null; any column the map lacks is filled with null.
            return MatrixCursor(projection).apply { addRow(projection!!.map { row[it] }) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun filesPickedWithTheChooserOfTheFolderPageAreSelected() {
        Robolectric.setupContentProvider(PickedDocs::class.java, "test.docs")
        val act = openPicker()
        showTab(act, 1)
        lateinit var choose: View
        assertTrue(idleUntil {
            allFragments(localFragment(act)!!).mapNotNull { it.view?.findViewById<View>(R.id.iv_choose_file) }
                .firstOrNull { it.visibility == View.VISIBLE }?.also { choose = it } != null
        })
        choose.performClick()
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)

        // A ClipData holding two URIs models a multi-select result from the chooser.
        val picks = ClipData.newRawUri("", Uri.parse("content://test.docs/7"))
            .apply { addItem(ClipData.Item(Uri.parse("content://test.docs/8"))) }
        // The result goes to the same intent the picker asked with, so its result handler takes
        // it.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picks })
        // The picked files join SelectHelper as soon as the result is handled, while the label
        // updates later and is awaited.
        assertEquals(listOf("picked7.pdf", "picked8.pdf"), SelectHelper.waitInfo.map { it.displayName }.sorted())
        assertTrue(idleUntil { selectedText(act).endsWith("(2)") })
    }

    /** The contacts Data table with one phone row for each of two people. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            // PHOTO_URI is added to whatever columns were asked for, and it is always null here.
            val columns = projection!!.toList() + ContactsContract.Data.PHOTO_URI
            return MatrixCursor(columns.toTypedArray()).apply {
                for ((id, name) in listOf(1 to "Zoe", 2 to "bob")) {
                    val row = mapOf(
                        ContactsContract.Data.CONTACT_ID to id, ContactsContract.Data.DISPLAY_NAME to name,
                        ContactsContract.Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "555-000$id"
                    )
                    addRow(columns.map { row[it] })
                }
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun contactsTabListsPeopleUnderTheirIndexLetter() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val act = openPicker()
        showTab(act, 6)
        // Names sort by code point, so "Zoe" comes before "bob".
        assertTrue(idleUntil { names<ContactFragment>(act) == listOf("Zoe", "bob") })
        val contacts = allFragments(localFragment(act)!!).filterIsInstance<ContactFragment>().first()
        // The index groups are B and Z in letter order, even though bob is lowercase, followed by
        // one more group node.
        assertEquals(listOf("B", "Z", ""), contacts.nodeAdapter.data.filterIsInstance<ContactTypeNode>().map { it.title })
        // READ_CONTACTS is granted, so the permission prompt layout stays hidden.
        assertEquals(View.GONE, contacts.requireView().findViewById<View>(R.id.layout_permission).visibility)
    }
}
