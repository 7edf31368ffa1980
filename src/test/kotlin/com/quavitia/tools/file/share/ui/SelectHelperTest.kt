/*
 * Exercises SelectHelper, a shared selection of files waiting to send, when a whole folder node is
 * selected over files already picked inside it. Selecting the folder absorbs those files into one
 * folder row whose size replaces theirs. Unselecting it, by node or by its row, returns them. Each
 * change raises modeCount.
 */
package com.quavitia.tools.file.share.ui

import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.folder.FolderNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectHelperTest {

    /**
     * The path places each document under /storage/emulated/0, the same chain as the folder node
     * below; the name's hash gives each document a distinct last argument.
     */
    private fun doc(name: String, dir: String, size: Long) =
        DocumentInfo("application/pdf", name, size, "/storage/emulated/0/$dir/$name", name.hashCode().toLong())

    private val pictures = FolderNode("Root").putIfAbsent("storage").putIfAbsent("emulated")
        .putIfAbsent("0").putIfAbsent("Pictures").apply { size = 5000 }

    @After
    fun tearDown() = SelectHelper.clear()

    private fun names() = SelectHelper.waitInfo.map { it.displayName }.sorted()

    @Test
    fun aSelectedFolderTakesInTheFilesUnderItAndGivesThemBackWhenUnselected() {
        val inside = doc("a.pdf", "Pictures", 100)
        val outside = doc("b.pdf", "Download", 200)
        SelectHelper.addWaitInfo(inside, outside)
        assertEquals(2, SelectHelper.waitInfoSize)

        SelectHelper.addDirNode(pictures)
        assertEquals(listOf("Pictures", "b.pdf"), names())
        // Folder size 5000 plus b.pdf's 200; a.pdf's 100 is no longer counted once it sits under
        // the folder.
        assertEquals(5200L, SelectHelper.selectedSize)
        assertTrue(SelectHelper.isSelect(pictures))
        // A child node counts as selected only when the check climbs to its ancestors.
        assertTrue(SelectHelper.isSelect(pictures.putIfAbsent("Camera"), recur = true))

        SelectHelper.removeDirNode(pictures)
        assertEquals(listOf("a.pdf", "b.pdf"), names())
        assertFalse(SelectHelper.isSelect(pictures))
    }

    @Test
    fun removingTheFolderRowUnselectsTheFolderAndEveryChangeIsCounted() {
        val start = SelectHelper.modeCount
        SelectHelper.addWaitInfo(doc("b.pdf", "Download", 200))
        SelectHelper.addDirNode(pictures)
        val folderRow = SelectHelper.waitInfo.first { it.displayName == "Pictures" }

        SelectHelper.removeWait(folderRow)
        assertFalse(SelectHelper.isSelect(pictures))
        assertEquals(listOf("b.pdf"), names())
        // Counted from the value read at the start: addWaitInfo, addDirNode and removeWait add one
        // each.
        assertEquals(start + 3, SelectHelper.modeCount)
    }
}
