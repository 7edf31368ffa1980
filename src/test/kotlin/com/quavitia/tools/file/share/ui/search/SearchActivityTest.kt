/*
 * Searches a fake media store of five files through SearchActivity by typing into its search
 * field. The test then reads the search results from the SearchViewModel of the fragment tagged
 * SearchFragment, and an empty query must clear them.
 */
package com.quavitia.tools.file.share.ui.search

import android.Manifest
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.view.RecordTestMediaStore
import com.quavitia.tools.file.share.ui.view.RecordTestMediaStore.Companion.idleUntil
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
class SearchActivityTest {

    /**
     * Each result node is a group whose children hold the files, so this flattens one level, keeps
     * the DataNodes and sorts their names; a null result gives an empty list.
     */
    private fun found(nodes: Collection<BaseNode>?): List<String> =
        nodes.orEmpty().flatMap { it.childNode.orEmpty() }.filterIsInstance<DataNode>().map { it.data.displayName }.sorted()

    @Test
    fun findsMediaAndDocumentsByPartOfTheirNameAndNothingForAnEmptyQuery() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        RecordTestMediaStore.install().apply {
            add(1, "Holiday_clip.mp4", "video/mp4")
            add(2, "holiday notes.pdf", "application/pdf")
            add(3, "song.mp3", "audio/mpeg")
            add(4, "work notes.pdf", "application/pdf")
            add(5, "holiday budget.xls", "application/vnd.ms-excel")
        }
        val act = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val fragment = act.supportFragmentManager.findFragmentByTag("SearchFragment")!!
        // Built with the fragment as owner, the provider returns the same view model the fragment
        // uses, so this LiveData is the one the screen fills.
        val results = ViewModelProvider(fragment).get(SearchViewModel::class.java).searchLiveData

        // "liday" occurs in the three holiday names only; sorting puts "Holiday_clip.mp4" first
        // because uppercase letters order before lowercase.
        act.findViewById<EditText>(R.id.edit_search).setText("liday")
        assertTrue(idleUntil { found(results.value).size == 3 })
        assertEquals(listOf("Holiday_clip.mp4", "holiday budget.xls", "holiday notes.pdf"), found(results.value))

        act.findViewById<EditText>(R.id.edit_search).setText("")
        // The result of this wait is not asserted; the assertion below makes the check.
        idleUntil { results.value?.isEmpty() == true }
        assertEquals(emptyList<String>(), found(results.value))
    }
}
