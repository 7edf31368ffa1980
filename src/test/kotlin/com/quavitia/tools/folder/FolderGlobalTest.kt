/*
 * Tests FolderGlobal, which builds a folder tree from MediaStore rows and loads a folder's files
 * as items. Image rows go into a test provider, and creating an activity starts the scan. The test
 * then waits until the Pictures node has its name. The nodes found by path carry file counts and
 * byte sizes that add up into their parents. loadFolder turns a node's rows into ImageInfo items
 * through the factory set in newFolderGlobal.
 */
package com.quavitia.tools.folder

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The storage folder tree: once an activity is created, FolderGlobal's dispatcher scans MediaStore
 * into FolderNodes, and a folder's files load back as typed items.
 */
@RunWith(RobolectricTestRunner::class)
class FolderGlobalTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A FolderGlobal of this test's Application, as ShareG.init builds it (ShareG keeps the first
     * one of the process), with image rows turned into ImageInfo as ShareG's factory does.
     */
    private fun newFolderGlobal(): FolderGlobal<TransferData> {
        val global = FolderGlobal<TransferData>(
            app, FolderRootLoader(app, FolderNode.createDefault(), FileContentListener(app))
        )
        // Only the image provider is replaced, so only image rows become items in these tests.
        global.setFileFactory(object : FileProviderFactory<TransferData>() {
            override fun getImageProvider(): FolderFileProvider<TransferData> = object : FolderFileProvider<TransferData>() {
                override fun getProjection(): Array<String> = ImageInfo.PROJECTION_IMAGE
                override fun change(cursor: Cursor, uri: Uri?): TransferData = ImageInfo.create4Cursor(cursor)
            }
        })
        return global
    }

    /**
     * RELATIVE_PATH ends with a slash, and DATA holds the full path under /storage/emulated/0 that
     * the folder nodes are looked up by.
     */
    private fun insertImage(name: String, folder: String, size: Long) {
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.SIZE, size)
            put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/")
            put(MediaStore.MediaColumns.DATA, "/storage/emulated/0/$folder/$name")
        })
    }

    @Test
    fun scanBuildsTheFolderTreeFromMediaStoreRows() {
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        // Storage permissions are granted before any activity exists, ahead of the scan.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Sizes chosen so the sums can be traced: Trip holds 100 + 50 = 150, and Pictures holds 7
        // plus one row of size 0.
        insertImage("sea.jpg", "DCIM/Trip", 100)
        insertImage("sun.jpg", "DCIM/Trip", 50)
        insertImage("cat.jpg", "Pictures", 7)
        insertImage("empty.jpg", "Pictures", 0)

        val global = newFolderGlobal()
        // Created and not destroyed until the end, so the scan keeps running while the test waits.
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        // The step lets the dispatcher's main-thread delays pass while the scan runs on IO threads.
        waitFor("the folder scan", Duration.ofMillis(100)) {
            global.findFolderNode4Path("/storage/emulated/0/Pictures").folderName == "Pictures"
        }

        val trip = global.findFolderNode4Path("/storage/emulated/0/DCIM/Trip")
        assertEquals("Trip", trip.folderName)
        assertEquals("/storage/emulated/0/DCIM/Trip", trip.nowPath)
        // Two files, sea.jpg and sun.jpg, whose sizes add up to the 150 checked next.
        assertEquals(2, trip.currentFiles)
        assertEquals(150L, trip.size)
        val dcim = global.findFolderNode4Path("/storage/emulated/0/DCIM")
        // assertSame shows that a path lookup and a child lookup by name return the same node
        // object.
        assertSame(trip, dcim.getChild4Name("Trip"))
        assertEquals("a parent counts its subfolders' files", 150L, dcim.size)
        // empty.jpg has size 0, so only cat.jpg counts toward Pictures.
        assertEquals("a zero-size row is not counted", 1, global.findFolderNode4Path("/storage/emulated/0/Pictures").currentFiles)

        // loadFolder returns a pair: the node it loaded and the items built from its rows.
        val (node, files) = global.loadFolder(trip)
        assertSame(trip, node)
        assertEquals(setOf("sea.jpg", "sun.jpg"), files.map { it.displayName }.toSet())
        // Each item is an ImageInfo built by the factory's change, and each one must carry a file
        // URI.
        files.forEach { assertNotNull((it as ImageInfo).fileUri) }
        // The last activity gone stops the dispatcher's jobs.
        activity.destroy()
    }

    @Test
    fun missingPathFindsTheDeepestExistingFolder() {
        val global = newFolderGlobal()
        val root = global.rootTree
        // A tree holding only a storage node under the root, with no scan at all.
        val storage = root.putIfAbsent("storage")
        // The lookup walks the path as far as nodes exist and returns the last one it reached.
        // Here no child named nowhere exists, so the result is the storage node.
        assertSame(storage, global.findFolderNode4Path("/storage/nowhere/at/all"))
    }
}
