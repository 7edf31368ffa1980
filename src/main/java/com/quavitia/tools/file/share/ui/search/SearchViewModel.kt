/*
 * Runs a text search over the device's media store and its package list, and publishes the results
 * as one queue of category nodes through LiveData. load starts a fresh coroutine scope and
 * launches five independent loaders on the IO dispatcher: video, audio, images, documents and
 * packages. Each loader builds its list without holding the lock. Then, inside the shared lock and
 * only while its coroutine is still active, it decrements the pending-loader counter and hands its
 * category node (or null) to dealData, which appends the node to the current queue and posts it.
 * Categories therefore appear in the order the loaders complete, not the order they are launched.
 */
package com.quavitia.tools.file.share.ui.search

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.action.kt.action.closeQuietly
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.CloseableCScope
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isFile
import com.quavitia.tools.file.share.helper.isFileE
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.LoadingNode
import com.quavitia.tools.file.share.ui.show.loader.file.ApkLoader
import com.quavitia.tools.file.share.util.log.logV
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds one search at a time: scope, the queue inside searchLiveData and activeLoads all belong to
 * the latest load call and are replaced together while holding lock.
 */
class SearchViewModel(ctx: Application) : AndroidViewModel(ctx) {
    /**
     * Null until the first load; each load closes the previous scope before creating the next one.
     */
    private var scope: CloseableCScope? = null

    /**
     * The same queue instance is appended to by loaders on background threads and re-posted after
     * each change, so the queue itself is mutated, not replaced, until the next load.
     */
    val searchLiveData = MutableLiveData<ConcurrentLinkedQueue<BaseNode>>()
    /**
     * Number of loaders of the current search that have not reported yet; set to 5 when a
     * non-empty query starts and decremented once by each loader that reports.
     */
    private val activeLoads = AtomicInteger(0)
    /**
     * Removes at most one LoadingNode: the scan keeps the last one it meets, so if several were
     * present the earlier ones stay in the queue; an empty queue is left unchanged.
     */
    private fun removeLoadingNode(queue: ConcurrentLinkedQueue<BaseNode>) {
        var loadingNode: LoadingNode? = null
        if (queue.isNotEmpty())
            queue.forEach {
                if (it is LoadingNode) {
                    loadingNode = it
                }
            }
        if (loadingNode != null)
            queue.remove(loadingNode!!)
    }

    /**
     * The CAS retry loop replaces whatever value is current with int, which has the same result as
     * an unconditional set.
     */
    private fun setActiveLoads(int:Int) {
        while (true) {
            val pre = activeLoads.get()
            if (activeLoads.compareAndSet(pre, int)) {
                break
            }
        }
    }

    /**
     * Atomically lowers the counter by one via a CAS retry loop; it has no lower bound, so it
     * relies on each loader calling it once per search.
     */
    private fun onLoadFinished() {
        while (true) {
            val pre = activeLoads.get()
            if (activeLoads.compareAndSet(pre, pre - 1)) {
                break
            }
        }
    }

    private fun hasActiveLoads(): Boolean {
        return activeLoads.get() > 0
    }

    /**
     * Serialises load with the result block of every loader, so a search reset cannot interleave
     * with a loader updating the counter or the queue.
     */
    val lock = Object()

    /**
     * Must run on the main thread because it uses LiveData setValue; an empty query still clears
     * the results and leaves the counter at 0 without launching any loader.
     */
    fun load(queryText: String) {
        synchronized(lock) {
            logV("SearchViewModel load")
            setActiveLoads(0)
            scope?.close()
            // SupervisorJob keeps a failure in one loader from cancelling its sibling loaders in
            // the same scope.
            scope = CloseableCScope(SupervisorJob().plus(Dispatchers.Default))
            // setValue installs the new queue synchronously, so every loader of this search that
            // later reads searchLiveData.value in dealData gets this queue.
            searchLiveData.value = ConcurrentLinkedQueue()
            // Also replaces any update still pending from the previous search's loaders.
            searchLiveData.postValue(searchLiveData.value)
            if (queryText.isNotEmpty()) {
                // Both placeholders are bound to the same pattern, so a row matches on either its
                // title or its file name; SQLite LIKE ignores case for ASCII letters, and any % or
                // _ in queryText acts as a wildcard.
                val selection =
                    "title like ? or _display_name LIKE ?"
                val selectionArgs = arrayOf("%${queryText}%", "%${queryText}%")
                // One count per loader launched below; for example, after the video and image
                // loaders have reported, the counter reads 3 until the remaining three finish.
                setActiveLoads(5)
                loadVideo(queryText, selection, selectionArgs)
                loadMusic(queryText, selection, selectionArgs)
                loadImage(queryText, selection, selectionArgs)
                loadOther(queryText, selection, selectionArgs)
                loadApk(queryText)
            }
        }
    }

    /**
     * 把一个分类的搜索结果加入列表并通知界面
     */
    private fun dealData(node: BaseNode? = null) {
        logV("SearchViewModel dealData")
        // Uses whichever queue load installed last; returns without posting if no queue was ever
        // set.
        val desList = (searchLiveData.value ?: return)
        removeLoadingNode(desList)
        if (node != null) {
            desList.add(node)
        }
        if (hasActiveLoads()) {
            /**正在加载**/
            if (desList.isEmpty()) {
                /**没有搜索到数据**/
            }
        }
        // Posting happens after every report, even with a null node, so observers see the queue
        // each time a loader finishes.
        searchLiveData.postValue(desList)
    }

    /**加载视频*/
    private fun loadVideo(searchText: String, selection: String, selectionArgs: Array<String>) {
        // Queries the Video collection, newest modification first; a null cursor gives a null
        // list, which is reported like an empty result.
        scope?.launch(Dispatchers.IO) {
            logV("SearchViewModel loadVideo")
            val startTime = System.currentTimeMillis()
            val cursor = getApp().contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoInfo.PROJECTION, selection, selectionArgs,
                "date_modified  DESC"
            )
            val list: ArrayList<DataNode>? = cursor?.let {
                val list = ArrayList<DataNode>()
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Cancellation is checked per row; the thrown exception is caught
                            // below, so the partly built list is returned and the cursor is still
                            // closed, but the isActive check under lock then drops that list.
                            if (isActive) {
                                val data = VideoInfo.create4Cursor(it)
                                list.add(DataNode(data, hintText = searchText))
                            } else {
                                logV("SearchViewModel loadVideo cancel")
                                throw Exception("cancel load")
                            }
                        } while (it.moveToNext())
                    }
                    list
                } catch (e: Exception) {
                    e.printStackTrace()
                    list
                } finally {
                    it.closeQuietly()
                }
            }

            logV("SearchViewModel loadVideo takes ${System.currentTimeMillis() - startTime} ,${list?.size}")
            // isActive is checked while holding lock, so a loader whose coroutine is no longer
            // active neither decrements the counter nor adds to the queue.
            synchronized(lock) {
                if (isActive) {
                    onLoadFinished()
                    if (!list.isNullOrEmpty()) {
                        val des = getApp().getString(R.string.video_sm)
                        val node = CategoryTypeNode(des)
                        // Children are attached before dealData posts the node, so observers never
                        // receive an empty category.
                        node.childNode.addAll(list)
                        dealData(node)
                    } else {
                        dealData(null)
                    }
                }
            }
        }
    }

    /**加载文档*/
    private fun loadOther(
        searchText: String,
        selection: String,
        selectionArgs: Array<String>
    ) {
        scope?.launch(Dispatchers.IO) {
            logV("SearchViewModel loadOther")
            val startTime = System.currentTimeMillis()
            val docs = ArrayList<DataNode>()

            try {
                // A fixed set of MIME types is ANDed with the caller's title/name clause, which is
                // wrapped in parentheses so its OR cannot escape the AND; selectionArgs still fill
                // the two placeholders of that clause.
                val id = "  (\n" +
                        "        (\n" +
                        "            (mime_type = 'application/zip') \n" +
                        "        ) OR (\n" +
                        "            (mime_type = 'application/pdf') or\n" +
                        "            (mime_type = 'text/plain') \n" +
                        "        ) OR ( \n" +
                        "            (mime_type = 'application/msword') or \n" +
                        "            (mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document') or\n" +
                        "            (mime_type = 'application/vnd.ms-excel') or\n" +
                        "            (mime_type = 'application/x-excel') or\n" +
                        "            (mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet') or\n" +
                        "            (mime_type = 'application/vnd.ms-powerpoint') or\n" +
                        "            (mime_type = 'application/vnd.openxmlformats-officedocument.presentationml.presentation') or\n" +
                        "            (mime_type = 'application/rtf') or\n" +
                        "            (mime_type = 'text/html') or\n" +
                        "            (mime_type = 'text/xml')\n" +
                        "        )\n" +
                        "        )\n" +
                        "     and (${selection})"
                // Queries the Files table of the external volume, which, unlike the Video, Audio
                // and Images collections, holds all file types, hence the MIME filter above.
                val cursor = getApp().contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    DocumentInfo.PROJECTION_DOCUMENT, id, selectionArgs,
                    "date_modified  DESC"
                )

                cursor?.let {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                if (isActive) {
                                    // Rows with a null MIME type are skipped; a row is kept only
                                    // if isApk is false, isFile is true and isFileE holds for the
                                    // built DocumentInfo.
                                    val mimetype = it.getString(it.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
                                    if (mimetype != null) {
                                        // Per-row failures are caught here, so one bad row is
                                        // skipped without ending the scan.
                                        try {
                                            if (!mimetype.isApk() && mimetype.isFile()) {
                                                val data = DocumentInfo.createDocumentInfo4Media(it)
                                                if (data.mimeType.isFileE()) {
                                                    docs.add(DataNode(data, hintText = searchText))
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                } else {
                                    // The cancel exception is thrown outside the per-row catch, so
                                    // it ends the whole scan; the catch below logs it and the
                                    // finally still closes the cursor.
                                    logV("SearchViewModel loadMusic cancel")
                                    throw Exception("cancel load")
                                }

                            } while (it.moveToNext())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        cursor.closeQuietly()
                    }
                }
            } catch (e: Exception) {
                // This outer catch also covers a failing query, so the loader still reports below
                // with whatever docs it collected.
                e.printStackTrace()
            }
            logV("SearchViewModel loadOther ${System.currentTimeMillis() - startTime}, , ${docs.size}")

            synchronized(lock) {
                if (isActive) {
                    onLoadFinished()
                    // Exactly one of the two branches runs, since docs does not change between the
                    // checks.
                    if (docs.isNotEmpty()) {
                        val des = getApp().getString(R.string.documents_sm)
                        val fileNode = CategoryTypeNode(des)
                        fileNode.childNode.addAll(docs)
                        dealData(fileNode)
                    }
                    if (docs.isEmpty()) {
                        dealData(null)
                    }
                }
            }
        }
    }

    /**加载图片*/
    private fun loadImage(searchText: String, selection: String, selectionArgs: Array<String>) {
        // Same flow as loadVideo, but against the Images collection; every node here passes the
        // extra argument 2, which the video and audio loaders leave at its default.
        scope?.launch(Dispatchers.IO) {
            logV("SearchViewModel loadImage")
            val startTime = System.currentTimeMillis()
            val cursor = getApp().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageInfo.PROJECTION_IMAGE,
                selection, selectionArgs,
                "date_modified  DESC"
            )
            val list: ArrayList<DataNode>? = cursor?.let {
                val list = ArrayList<DataNode>()
                try {
                    if (it.moveToFirst()) {
                        do {
                            if (isActive) {
                                val data = ImageInfo.create4Cursor(cursor)
                                list.add(
                                    DataNode(
                                        data,
                                        2,
                                        hintText = searchText
                                    )
                                )
                            } else {
                                logV("SearchViewModel loadImage cancel")
                                throw Exception("cancel load")
                            }
                        } while (it.moveToNext())
                    }
                    list
                } catch (e: Exception) {
                    e.printStackTrace()
                    list
                } finally {
                    it.closeQuietly()
                }
            }

            logV("SearchViewModel loadImage takes ${System.currentTimeMillis() - startTime} ," + "${list?.size}")
            synchronized(lock) {
                if (isActive) {
                    onLoadFinished()
                    if (!list.isNullOrEmpty()) {
                        val des = getApp().getString(R.string.photos_sm)
                        val node = CategoryTypeNode(des)
                        node.childNode.addAll(list)
                        dealData(node)
                    } else {
                        dealData(null)
                    }
                }
            }
        }
    }

    /**
     * Audio counterpart of loadVideo: same selection, sort order, per-row cancellation check and
     * null-or-empty handling, run against the Audio collection.
     */
    private fun loadMusic(searchText: String, selection: String, selectionArgs: Array<String>) {
        scope?.launch(Dispatchers.IO) {
            logV("SearchViewModel loadMusic")
            val startTime = System.currentTimeMillis()
            val cursor = getApp().contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AudioInfo.PROJECTION, selection, selectionArgs,
                "date_modified  DESC"
            )
            val list: ArrayList<DataNode>? = cursor?.let {
                val list = ArrayList<DataNode>()
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            if (isActive) {
                                val data = AudioInfo.create4Cursor(cursor)
                                list.add(DataNode(data, hintText = searchText))
                            } else {
                                logV("SearchViewModel loadMusic cancel")
                                throw Exception("cancel load")
                            }
                        } while (cursor.moveToNext())
                    }
                    list
                } catch (e: Exception) {
                    e.printStackTrace()
                    list
                } finally {
                    cursor.closeQuietly()
                }
            }
            logV("SearchViewModel loadMusic ${System.currentTimeMillis() - startTime},${list?.size}")
            synchronized(lock) {
                if (isActive) {
                    onLoadFinished()
                    if (!list.isNullOrEmpty()) {
                        val des = getApp().getString(R.string.audio_sm)
                        val node = CategoryTypeNode(des)
                        node.childNode.addAll(list)
                        dealData(node)
                    } else {
                        dealData(null)
                    }
                }
            }
        }
    }

    /**
     * 搜索名称匹配的安装包
     */
    private fun loadApk(searchText: String) {
        // Does not use the SQL selection: a package matches when its display name contains
        // searchText, and Kotlin's contains is case-sensitive by default, unlike the LIKE-based
        // loaders.
        scope?.launch(Dispatchers.IO) {
            logV("SearchViewModel loadApk")
            val startTime = System.currentTimeMillis()
            var tree: CategoryNode? = null
            val list = ArrayList<DataNode>()
            // the loader polls this to stop early once the search is cancelled
            ApkLoader.getApkPackageList({ isActive }, getApp()).filter {
                val dis = it.displayName
                dis.contains(searchText)
            }.forEach {
                // The category node is created on the first match; with no match, tree stays null
                // and dealData(null) posts the queue without adding a category.
                tree = tree ?: CategoryTypeNode(getApp().getString(R.string.packages_sm))
                list.add(DataNode(it, hintText = searchText))
            }
            // Children are attached in one batch after filtering and before the node is handed to
            // dealData.
            tree?.childNode?.addAll(list)
            logV("SearchViewModel loadApk ${System.currentTimeMillis() - startTime}, ," + "${list.size}")
            synchronized(lock) {
                if (isActive) {
                    onLoadFinished()
                    dealData(tree)
                }
            }
        }
    }

    /**
     * Closes the current scope when the ViewModel is cleared, the same call that load uses to
     * retire a previous search's scope.
     */
    public override fun onCleared() {
        super.onCleared()
        scope?.close()
    }
}
