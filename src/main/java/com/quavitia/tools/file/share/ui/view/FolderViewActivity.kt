/*
 * Shows the contents of a folder in a four-column grid and lets the user open subfolders, with
 * back stepping out again. A FolderInfo arrives as a JSON string extra built by openIt and parsed
 * back by toFolderInfo. onCreate sets up the grid and calls loadData for that folder. The
 * adapter's openFolder callback pushes the current folder onto history before loading the chosen
 * one, and onBackPressed pops history to reload the previous folder. loadedFolders records which
 * folders were fetched through RecordLoader.loadFolderD, so later visits use
 * RecordLoader.loadFolderIsLoad instead.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.record.RecordAdapter
import com.quavitia.tools.file.share.ui.record.RecordLoader
import com.quavitia.tools.promotion.kt.createBannerWithApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.LinkedHashSet
import java.util.LinkedList

class FolderViewActivity : BaseManageActivity() {

    companion object {
        /**
         * Every key written here must match a key that toFolderInfo reads with getString, which
         * throws a JSONException if the key is missing.
         */
        private fun toJson(info: FolderInfo): String {
            val json = JSONObject()
            json.put("folderIds", info.folderIds)
            json.put("videoIds", info.videoIds)
            json.put("apkIds", info.apkIds)
            json.put("audioIds", info.audioIds)
            json.put("imageIds", info.imageIds)
            json.put("documentIds", info.documentIds)
            json.put("displayName", info.displayName)
            return json.toString()
        }

        /**
         * The folder travels under the "emm" extra key, the same key the folderInfo property
         * reads.
         */
        fun openIt(ctx: Context, folderInfo: FolderInfo) {
            ctx.startActivity(Intent(ctx, FolderViewActivity::class.java).apply {
                putExtra("emm", toJson(folderInfo))
            })
        }

        fun String.toFolderInfo(): FolderInfo {
            val fi = FolderInfo()
            val json = JSONObject(this)
            fi.displayName = json.getString("displayName")
            fi.documentIds = json.getString("documentIds")
            fi.imageIds = json.getString("imageIds")
            fi.audioIds = json.getString("audioIds")
            fi.apkIds = json.getString("apkIds")
            fi.videoIds = json.getString("videoIds")
            fi.folderIds = json.getString("folderIds")
            return fi
        }
    }

    /**
     * Null when the activity was started without the "emm" extra, in which case onCreate finishes
     * at once.
     */
    private val folderInfo by lazy {
        intent?.getStringExtra("emm")?.let { s ->
            s.toFolderInfo()
        }
    }

    /**
     * Stack of folders to return to, with the newest at the end.
     */
    val history = LinkedList<FolderInfo?>()
    /**
     * Folders already fetched through loadFolderD; membership here decides which loader loadData
     * uses.
     */
    private val loadedFolders = LinkedHashSet<FolderInfo>()

    private val adapter by lazy {
        val rec = RecordAdapter { noOp() }
        rec.openFolder = { h ->
            // The folder shown now is pushed before loadData makes h the current one, so back
            // returns to it.
            history.addLast(current)
            loadData(h)
        }
        return@lazy rec
    }

    private fun noOp() {

    }

    /**
     * The folder loadData was last asked to show; it is compared after the IO load so that stale
     * results are dropped.
     */
    private var current: FolderInfo? = null

    /**
     * Sets current synchronously, then launches a coroutine that shows the wait bar, loads the
     * records, hides the bar, toggles the empty view and hands the list to the adapter.
     */
    fun loadData(folderInfo: FolderInfo) {
        current = folderInfo
        lifecycleScope.launchWhenCreated {
            findViewById<Toolbar>(R.id.toolbar).apply {
                title = folderInfo.displayName
            }
            findViewById<FrameLayout>(R.id.fl_wait_bar).also {
                it.visibility = View.VISIBLE
            }
            if (loadedFolders.contains(folderInfo)) {
                // Folder was loaded before
                val r2 = adapter
                // Runs on the lifecycle scope's main dispatcher, without switching to IO as the
                // other branch does.
                val t2 = RecordLoader.loadFolderIsLoad(folderInfo)
                findViewById<FrameLayout>(R.id.fl_wait_bar).also {
                    it.visibility = View.GONE
                }
                findViewById<FrameLayout>(R.id.fl_empty_sm).also {
                    if (t2.isEmpty()) {
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }
                r2.setList(t2)
            } else {
                val r1 = adapter
                val t = withContext(Dispatchers.IO) {
                    RecordLoader.loadFolderD(application, folderInfo, false)
                }
                // Marked as loaded even if the user has moved on, so a later visit takes the
                // cached branch.
                loadedFolders.add(folderInfo)
                // If another folder was requested while this one loaded on IO, for example A
                // opened and then B, A's result returns with current equal to B and is discarded,
                // leaving the wait bar up for B's load.
                if (current != folderInfo) return@launchWhenCreated
                findViewById<FrameLayout>(R.id.fl_wait_bar).also {
                    it.visibility = View.GONE
                }
                findViewById<FrameLayout>(R.id.fl_empty_sm).also {
                    if (t.isEmpty()) {
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }
                r1.setList(t)
            }
        }
    }

    override fun onBackPressed() {
        if (history.isEmpty()) {
            super.onBackPressed()
        } else {
            // Reloads the previous folder without pushing anything, so repeated back presses walk
            // down the stack, and a null entry is popped without loading. Once history is empty,
            // back closes the activity.
            history.pollLast()?.also(::loadData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_view)
        findViewById<FrameLayout>(R.id.folder_ad_t_c_sm).also {
            it.createBannerWithApplication()
        }
        setToolbar(R.string.app_name_sm, R.mipmap.ic_back_tb_black_, R.color.app_title_text_color)
        setWhiteBgAndBlackTextStatusBar()
        // Without a folder there is nothing to show.
        if (folderInfo == null) {
            finish()
            return
        }
        findViewById<Toolbar>(R.id.toolbar).apply {
            title = folderInfo!!.displayName
        }
        // View type 3 takes a single span, so four such items fit per row; every other type spans
        // the full width of 4.
        val gl = GridLayoutManager(this, 4).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    if (adapter.getItemViewType(position) == 3) {
                        return 1
                    }
                    return 4
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_folder_view).also { rv ->
            rv.layoutManager = gl
            rv.adapter = adapter
        }
        // First load; history stays empty, so the first back press here leaves the activity.
        loadData(folderInfo!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like back, stepping out one folder at a time.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
