/*
 * Builds an in-memory folder tree from MediaStore rows and hangs each audio, image, video and
 * document entry on the folder node that matches its path. Load passes query a collection on the
 * IO dispatcher and send every row through the synchronized addFromCursor. That method filters and
 * parses the row, then calls insertNode to update the folder's per-category ids, file count, size
 * and modification time. Change notifications enter through dealOnChange, which starts an
 * incremental pass limited to ids above the largest one seen for that category. When update
 * handling is enabled, dealOnChange also queues the item URI for a single-row lookup. Per-category
 * needLoad and isInitializing flags turn away a new pass while one is running and chain a
 * follow-up pass when a change arrives mid-load, while insertedIds stops a row from being counted
 * twice.
 */
package com.quavitia.tools.folder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.helper.getMimeType
import com.quavitia.tools.action.kt.action.hasStorage
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isFile
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.action.kt.log.logV
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the tree root, the loader state and the coroutine scope, and uses the Application context
 * for the content resolver and permission checks. dealUpdateEnabled controls both the queue drain
 * started in init and the queueing done in dealOnChange.
 */
class FolderRootLoader(
    private val ctx: Application,
    val rootTree: FolderNode,
    val fileContentListener: FileContentListener,
    private val dealUpdateEnabled: Boolean = false
) {
    companion object {
        @Volatile
        private var instance: FolderRootLoader? = null

        fun getInstance(ctx: Application): FolderRootLoader {
            return instance ?: synchronized(this) {
                instance ?: FolderRootLoader(
                    ctx, FolderNode.createDefault(), FileContentListener(
                        ctx,
                    )
                ).also { instance = it }
            }
        }

        const val ROOT_TYPE = "Root"
        const val DIR_TYPE = 0
        const val FILE_TYPE = 1

        /**
         * Bit flags OR-ed into loadedFlags when the matching unfiltered load completes; as
         * distinct powers of two, all four together give 15, the value isLoadAll checks for.
         */
        const val OTHER_ALL_4 = 1
        const val AUDIO_ALL_4 = 2
        const val IMAGE_ALL_4 = 4
        const val VIDEO_ALL_4 = 8


        /**
         * Matches text or application mime types, or a display name ending in .apk; FILE_SELECTION
         * below runs the same test against the _data path instead of the display name.
         */
        const val FILE_SELECTION_R = "( \n" +
                "            (mime_type like \"text/%\") or\n" +
                "            (mime_type like \"application/%\") or\n" +
                "            (_display_name like '%.apk') \n" +
                "        )"
        const val FILE_SELECTION = "( \n" +
                "            (mime_type like 'text/%') or\n" +
                "            (mime_type like 'application/%') or\n" +
                "            (_data like '%.apk') \n" +
                "        )"

        /**
         * A scope that can be closed like a resource: close() cancels the Job in its context,
         * which cancels every coroutine launched in it. Under a SupervisorJob, one failing child
         * does not cancel its siblings.
         */
        class CloseableCScope(context: CoroutineContext) : Closeable, CoroutineScope {
            override val coroutineContext = context

            override fun close() {
                coroutineContext.cancel()
            }
        }
    }

    /**
     * Declared as var because release() closes this scope and swaps in a fresh one. Load passes
     * poll isActive while reading rows, so closing the scope stops them mid-cursor.
     */
    private var scope = CloseableCScope(SupervisorJob() + Dispatchers.Default)

    // 内存已存在的条目去重
    private val insertedIds = HashSet<Long>()

    // 监听Uri
    private val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
    private val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
    private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()
    /**
     * Checked last in dealOnChange, so a change URI goes to the files pass only when it contains
     * none of the three media collection strings.
     */
    private val filesUri = MediaStore.Files.getContentUri("external").toString()

    // 待处理的更新队列以及对应的监听
    private val pendingUpdateUris = ConcurrentSkipListSet<Uri>()

    /**
     * Runs after the properties declared above it, so scope and pendingUpdateUris already exist
     * when the listener launches.
     */
    init {
        startDealUpdateListener()
    }

    /**
     * One coroutine on Default drains the queue for the scope's lifetime. It sleeps 32 ms when the
     * queue is empty and otherwise hands each URI to its own IO child, so several lookups can
     * overlap; addFromCursor's lock serializes their writes to the tree.
     */
    private fun startDealUpdateListener() {
        if (dealUpdateEnabled) {
            scope.launch {
                while (isActive) {
                    // pollFirst takes the smallest URI in Uri's comparison order, not the oldest
                    // one. Because this is a set, a URI queued twice before it is taken is handled
                    // only once.
                    val uri = pendingUpdateUris.pollFirst()

                    if (uri == null) {
                        delay(32)
                        continue
                    }

                    launch(Dispatchers.IO) {
                        dealUpdateCursor2(uri)
                    }
                }
            }
        }
    }

    // 加载耗时统计
    private var imageLoadStartTime = System.currentTimeMillis()
    private var audioLoadStartTime = System.currentTimeMillis()
    private var videoLoadStartTime = System.currentTimeMillis()
    private var fileLoadStartTime = System.currentTimeMillis()

    // 需要加载的字段
    private val queryColumns: Array<String> = when {
        // RELATIVE_PATH exists only from Android Q, so the older list leaves it out. addFromCursor
        // reads only columns that both lists contain.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                BaseColumns._ID
            )
        }
        else -> {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                BaseColumns._ID
            )
        }
    }

    // 是否需要继续加载
    @Volatile
    var needLoadForRootAudio = false
    @Volatile
    var needLoadForRootImage = false
    private var needLoadForRootVideo = false
    @Volatile
    var needLoadForRootFile = false

    // 正在加载某一个媒体
    @Volatile
    var isInitializingRoot4Audio = false
    @Volatile
    var isInitializingRoot4Image = false
    @Volatile
    var isInitializingRoot4Video = false
    @Volatile
    var isInitializingRoot4File = false

    // 已加载的类型
    private var loadedFlags = 0

    /**
     * If an audio pass is already running, loadRoot4Audio returns at its guard. The needLoad flag
     * stays true, so the running pass's tail call performs this incremental query instead.
     */
    private fun reloadRoot4Audio() {
        "againLoadRoot4Audio".logV()

        needLoadForRootAudio = true
        loadRoot4Audio("_id > $maxAudioId")
    }

    private fun reloadRoot4Image() {
        "againLoadRoot4Image".logV()

        needLoadForRootImage = true
        loadRoot4Image("_id > $maxImageId")
    }

    private fun reloadRoot4Video() {
        "againLoadRoot4Video".logV()

        needLoadForRootVideo = true
        loadRoot4Video("_id > $maxVideoId")
    }

    // 当前的类型最大的_id，以方便对比出新加的数据
    private var maxAudioId = 0L

    private var maxVideoId = 0L

    private var maxImageId = 0L

    /**
     * Shared by apk and other documents. insertNode raises all four counters by the category
     * picked from the mime type, not by the collection that returned the row.
     */
    private var maxFileId = 0L

    fun dealOnChange(dealUri: Uri) {
        val currentUri = dealUri.toString()
        "dealOnChange uri = $currentUri".logV()

        // 重新加载以取出新加入的数据
        if (currentUri.contains(audioUri)) {
            reloadRoot4Audio()
        } else if (currentUri.contains(imageUri)) {
            reloadRoot4Image()
        } else if (currentUri.contains(videoUri)) {
            reloadRoot4Video()
        } else if (currentUri.contains(filesUri)) {
            againLoadRoot4File()
        }

        // 是否处理更新
        if (dealUpdateEnabled) {
            dealUpdateUri2(dealUri)
        }
    }

    /**
     * Takes exactly the same route as a change notification.
     */
    fun insertUri(dealUri: Uri) {
        "insertUri uri = $dealUri".logV()
        dealOnChange(dealUri)
    }

    // 找到path对应的节点
    fun findFolder4Path(
        root: FolderNode, relativePath: String, create: Boolean = true
    ): FolderNode {
        // Empty segments from leading, trailing or doubled slashes are skipped, so
        // "/storage/emulated/0/DCIM/" walks storage, emulated, 0, DCIM. With create false, a
        // missing segment returns the deepest existing folder rather than failing.
        var node = root
        for (part in relativePath.split("/")) {
            if (part.isEmpty()) continue
            var child = node.getChild4Name(part)
            if (child == null) {
                if (!create) {
                    return node
                }

                child = node.putIfAbsent(part)
            }

            node = child
        }
        return node
    }

    @SuppressLint("InlinedApi")
    fun buildR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    /**
     * Returns the last path segment via File.name, or the whole path if that throws.
     */
    private fun fileNameOf(path: String): String {
        return try {
            File(path).name
        } catch (_: Exception) {
            path
        }
    }

    /**
     * Example: "/storage/emulated/0/DCIM/a.jpg" with suffix "a.jpg" gives
     * "/storage/emulated/0/DCIM/". When the path does not end with the suffix, every occurrence of
     * it is removed from anywhere in the path instead.
     */
    private fun stripSuffix(path: String, suffix: String) = try {
        if (path.endsWith(suffix)) {
            path.substring(0, path.length - suffix.length)
        } else {
            path.replace(suffix, "")
        }
    } catch (_: Exception) {
        path
    }

    /**
     * The folder chain is resolved and created even when deal is false, but then it gets no
     * counts. The first matching mime check wins, in the order video, audio, image, apk, file. A
     * type matching none of them still adds to the count, time and size. Only the leaf folder is
     * updated here.
     */
    private fun insertNode(
        root: FolderNode,
        timeV: Long,
        relativePath: String,
        size: Long,
        mimeType: String,
        id: Long,
        deal: Boolean = true
    ) {
        val node = findFolder4Path(root, relativePath)

        if (deal) {
            when {
                mimeType.isVideo() -> {
                    maxVideoId = max(maxVideoId, id)
                    node.insertVideoAtId(id.toInt())
                }
                mimeType.isAudio() -> {
                    maxAudioId = max(maxAudioId, id)
                    node.insertAudioAtId(id.toInt())
                }
                mimeType.isImage() -> {
                    maxImageId = max(maxImageId, id)
                    node.insertImageAtId(id.toInt())
                }
                mimeType.isApk() -> {
                    maxFileId = max(maxFileId, id)
                    node.insertApkAtId(id.toInt())
                }
                mimeType.isFile() -> {
                    maxFileId = max(maxFileId, id)
                    node.insertOtherAtId(id.toInt())
                }
            }

            node.currentFiles++
            node.setLastModify(timeV)
            node.addSize(size)
        }
    }

    // 从游标读取一条记录并插入到对应的目录节点
    @Synchronized
    private fun addFromCursor(cursor: Cursor) {
        // @Synchronized on the loader serializes the load coroutines and the update workers, which
        // also guards the plain HashSet insertedIds and the max-id counters. Columns are looked up
        // by name, so the cursor must carry the queryColumns projection.
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))

        // The id is recorded only after the size and path checks, so an entry rejected below
        // (zero size, null path, missing file) is looked at again on later passes, including
        // queued updates.
        if (insertedIds.contains(id)) {
            return
        }

        // 大小为0直接丢弃
        val sizeV = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE))

        if (sizeV == 0L) {
            return
        }

        val timeV =
            cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))

        val nameV: String?
        val fileNameV: String?
        val pathV = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
            ?: return

        // From Q on, a row without a display name is dropped. Before Q, the file must exist on
        // disk and must not be a directory, and the name falls back to the last path segment.
        fileNameV = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
                ?: return
        } else {
            if (!File(pathV).exists()) {
                return
            }

            if (File(pathV).exists() && File(pathV).isDirectory) {
                return
            }

            cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
                ?: fileNameOf(pathV)
        }

        // Reduces the full path to its folder part, which becomes the tree location. The mime type
        // falls back to one derived from the file name.
        nameV = stripSuffix(pathV, fileNameV)
        val typeV = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
            ?: fileNameV.getMimeType()

        insertedIds.add(id)
        insertNode(rootTree, timeV, nameV, sizeV, typeV, id)
    }

    /**
     * True only after each of the four unfiltered loads has finished once; incremental passes
     * never set bits.
     */
    fun isLoadAll() =
        loadedFlags == (OTHER_ALL_4 or AUDIO_ALL_4 or IMAGE_ALL_4 or VIDEO_ALL_4)

    // 查询媒体数据，isCancelled 用于及时取消查询，只查询大小大于0的条目
    private fun queryMedia(
        collection: Uri,
        selection: String,
        isCancelled: () -> Boolean
    ) {
        // The size literal is never empty, so the first branch is taken and every query gets a
        // size filter. An empty selection becomes "(_size >0)", and "_id > 120" becomes " _id >
        // 120 and (_size >0) ".
        val fixedSelection = if ("(${MediaStore.MediaColumns.SIZE} >0)".isNotEmpty()) {
            if (selection.isEmpty()) "(${MediaStore.MediaColumns.SIZE} >0)" else " $selection and (${MediaStore.MediaColumns.SIZE} >0) "
        } else {
            selection
        }

        // Without hasStorage, the query still runs on R and later if the app is an external
        // storage manager or holds READ_EXTERNAL_STORAGE. The && short-circuit keeps the R-only
        // isExternalStorageManager call off older releases. Otherwise the method returns without
        // reading anything.
        if (!ctx.hasStorage()) {
            var buildSdkResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            buildSdkResult = buildSdkResult && Environment.isExternalStorageManager()
            buildSdkResult = buildSdkResult || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED)

            if (!buildSdkResult) {
                return
            }
        }

        // Reading stops at the last row or once isCancelled reports true, and use closes the
        // cursor either way.
        ctx.contentResolver.queryTry(
            collection,
            queryColumns,
            fixedSelection, emptyArray(),
            ""
        )?.use { cursor ->
            while (cursor.moveToNext() && !isCancelled()) {
                addFromCursor(cursor)
            }
        }
    }

    /**
     * Runs only when a pass was requested and none is running for audio. It clears the request and
     * marks the pass as running before launching, so requests made during the pass only set
     * needLoad again. An empty selection means a full load, which sets AUDIO_ALL_4 on completion.
     */
    private fun loadRoot4Audio(selection: String = "") {
        "loadRoot4Audio selection = $selection, needLoadForRootAudio = $needLoadForRootAudio,isInitializingRoot4Audio = $isInitializingRoot4Audio".logV()
        if (!needLoadForRootAudio || isInitializingRoot4Audio) return

        needLoadForRootAudio = false
        isInitializingRoot4Audio = true

        scope.launch(Dispatchers.IO) {
            audioLoadStartTime = System.currentTimeMillis()

            queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection) { !isActive }

            refreshRootTree(rootTree)

            if (selection.isEmpty()) {
                loadedFlags = loadedFlags or AUDIO_ALL_4
            }

            isInitializingRoot4Audio = false

            "loadRootTree completed loadRoot4Audio at ${System.currentTimeMillis() - audioLoadStartTime}, Thread is ${Thread.currentThread().name} ".logV()

            // Example: a full pass ends with maxAudioId at 500, and a notification during it set
            // needLoadForRootAudio but was turned away by isInitializing. This call then queries
            // "_id > 500". Without such a request it returns at the guard and the chain ends.
            loadRoot4Audio("_id > $maxAudioId")
        }
    }

    /**
     * Same guard, completion flag and chaining as loadRoot4Audio, applied to the image collection.
     */
    private fun loadRoot4Image(selection: String = "") {
        "loadRoot4Image selection = $selection, needLoadForRootImage = $needLoadForRootImage,isInitializingRoot4Image = $isInitializingRoot4Image".logV()
        if (!needLoadForRootImage || isInitializingRoot4Image) return

        needLoadForRootImage = false
        isInitializingRoot4Image = true

        scope.launch(Dispatchers.IO) {
            imageLoadStartTime = System.currentTimeMillis()

            queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection) { !isActive }

            refreshRootTree(rootTree)

            if (selection.isEmpty()) {
                loadedFlags = loadedFlags or IMAGE_ALL_4
            }

            isInitializingRoot4Image = false

            "loadRootTree completed loadRoot4Image at  ${System.currentTimeMillis() - imageLoadStartTime}, Thread is ${Thread.currentThread().name} ".logV()

            loadRoot4Image("_id > $maxImageId")
        }
    }

    /**
     * Same guard and chaining as loadRoot4Audio, applied to the video collection.
     */
    private fun loadRoot4Video(selection: String = "") {
        "loadRoot4Video selection = $selection, needLoadForRootVideo = $needLoadForRootVideo, isInitializingRoot4Video = $isInitializingRoot4Video".logV()
        if (!needLoadForRootVideo || isInitializingRoot4Video) return

        needLoadForRootVideo = false
        isInitializingRoot4Video = true

        scope.launch(Dispatchers.IO) {
            videoLoadStartTime = System.currentTimeMillis()

            queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection) { !isActive }

            if (selection.isEmpty()) {
                loadedFlags = loadedFlags or VIDEO_ALL_4
            }

            refreshRootTree(rootTree)

            isInitializingRoot4Video = false

            "loadRootTree completed loadRoot4Video at  ${System.currentTimeMillis() - videoLoadStartTime} , Thread is ${Thread.currentThread().name} ".logV()

            loadRoot4Video("_id > $maxVideoId")
        }
    }

    private fun loadRoot4File(selection: String = "") {
        "loadRoot4File selection = $selection, needLoadForRootFile = $needLoadForRootFile,isInitializingRoot4File = $isInitializingRoot4File".logV()
        if (!needLoadForRootFile || isInitializingRoot4File) return

        needLoadForRootFile = false
        isInitializingRoot4File = true

        scope.launch(Dispatchers.IO) {
            fileLoadStartTime = System.currentTimeMillis()

            val collection = MediaStore.Files.getContentUri("external")

            // A chained call with "_id > 42" becomes "_id > 42 and ( ...document test... )", and
            // queryMedia then appends the size filter.
            val fixedSelection: String = if (selection.isEmpty()) {
                FILE_SELECTION
            } else {
                "$selection and $FILE_SELECTION"
            }

            queryMedia(collection, fixedSelection) { !isActive }

            refreshRootTree(rootTree)

            if (selection.isEmpty()) {
                loadedFlags = loadedFlags or OTHER_ALL_4
            }

            isInitializingRoot4File = false

            "loadRootTree completed loadRoot4File at  ${System.currentTimeMillis() - fileLoadStartTime} , Thread is ${Thread.currentThread().name} ".logV()

            loadRoot4File("_id > $maxFileId")
        }
    }

    private suspend fun loadAllPages() {
        val all = 1000

        val counts = hashMapOf<Uri, AtomicInteger>()
        val queue = ConcurrentLinkedQueue<Pair<Uri, String>>()

        val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        counts[imagesUri] = AtomicInteger(0)
        val audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        counts[audiosUri] = AtomicInteger(0)
        val videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        counts[videosUri] = AtomicInteger(0)
        val filesUri = MediaStore.Files.getContentUri("external")
        counts[filesUri] = AtomicInteger(0)

        // getAndSet(i) returns the previous count, so each collection is seeded with pages at
        // offsets 0, 1000, 2000 and 3000, and its counter ends at 4.
        for (i in 1..4) {
            queue.add(imagesUri to "limit $all offset ${all * counts[imagesUri]!!.getAndSet(i)}")
            queue.add(audiosUri to "limit $all offset ${all * counts[audiosUri]!!.getAndSet(i)}")
            queue.add(videosUri to "limit $all offset ${all * counts[videosUri]!!.getAndSet(i)}")
            queue.add(
                MediaStore.Files.getContentUri("external") to "limit $all offset ${
                    all * counts[MediaStore.Files.getContentUri("external")]!!.getAndSet(
                        i
                    )
                }"
            )
        }

        // The 16 workers run in GlobalScope on IO rather than in scope, so release() does not stop
        // them. This suspend function returns as soon as the outer launch has started.
        GlobalScope.launch {
            repeat(16) {
                GlobalScope.launch(Dispatchers.IO) {
                    while (isActive) {
                        val item = queue.poll()

                        if (item != null) {
                            val cursor = ctx.contentResolver.queryTry(
                                item.first,
                                null,
                                null,
                                null,
                                item.second
                            )

                            // A page with at least one row is walked to its end without reading
                            // any columns. The collection's shared counter is then advanced, and
                            // the page at that count times 1000 is queued.
                            if (cursor != null && cursor.moveToFirst()) {
                                // 遍历整页数据
                                while (cursor.moveToNext()) {
                                }

                                val next = counts[item.first]!!.updateAndGet { origin -> origin + 1 }
                                queue.add(item.first to "limit $all offset ${all * next}")
                                cursor.close()
                            } else {
                                // cancel() only marks this worker's job, so the close on the next
                                // line still runs and the loop exits at its next isActive check. A
                                // worker that finds the queue empty stops the same way, even if
                                // other workers queue more pages later.
                                cancel()
                                cursor?.close()
                            }
                        } else {
                            cancel()
                        }
                    }
                }
            }
        }
    }

    /**
     * Closing the scope cancels running passes and the update listener. The isInitializing flags
     * are reset here because a pass cancelled before it starts never clears its own flag, which
     * would turn away every later load. insertedIds, the max ids and loadedFlags are kept, so a
     * later full load skips rows already in the tree.
     */
    fun release() {
        "FolderRootLoader release ".logV()
        scope.close()
        isInitializingRoot4Audio = false
        isInitializingRoot4Image = false
        isInitializingRoot4Video = false
        isInitializingRoot4File = false

        "FolderRootLoader release scope4Init isClose = ${scope.isActive}".logV()
        scope = CloseableCScope(SupervisorJob() + Dispatchers.Default)

        "FolderRootLoader release new scope4Init status = ${scope.isActive}".logV()
    }

    /**
     * If a file pass is already running, loadRoot4File returns at its guard with the request left
     * set, so the running pass chains an incremental query rather than a full one.
     */
    fun loadRootTree2File() {
        "loadRootTree start rootTree = $rootTree".logV()

        scope.launch(Dispatchers.IO) {
            needLoadForRootFile = true
            loadRoot4File()
        }
    }

    /**
     * Each loadRoot4 call launches its own IO coroutine, so the video, image and audio loads run
     * in parallel, and this outer coroutine only starts them.
     */
    fun loadRootTree4Media() {
        "loadRootTree start rootTree = $rootTree".logV()

        scope.launch(Dispatchers.IO) {
            needLoadForRootVideo = true
            loadRoot4Video()

            needLoadForRootImage = true
            loadRoot4Image()

            needLoadForRootAudio = true
            loadRoot4Audio()
        }
    }

    fun deleteFile(){
    }

    @SuppressLint("InlinedApi")
    fun insertFile(path: String, id: Long = 0) {
    }

    /**
     * Public counterpart of the private reload functions; dealOnChange uses it for the files
     * collection.
     */
    fun againLoadRoot4File() {
        "againLoadRoot4File".logV()

        needLoadForRootFile = true
        loadRoot4File("_id > $maxFileId")
    }

    /**
     * Queries the single item URI with no selection, so zero-size rows are caught only by
     * addFromCursor, and only the first row is read. An id already in insertedIds changes nothing,
     * so this only adds rows that no earlier pass inserted. Exceptions while reading are printed
     * and dropped.
     */
    internal fun dealUpdateCursor2(uri: Uri) {
        ctx.contentResolver.queryTry(uri, queryColumns, null, emptyArray(), "")
            ?.use { cursor ->
                try {
                    if (cursor.moveToFirst()) {
                        addFromCursor(cursor)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    /**
     * parseId returns -1 when the URI has no last segment and throws NumberFormatException when
     * that segment is not a number. Both cases keep collection URIs out of the queue:
     * ".../images/media/42" is queued, but ".../images/media" is not.
     */
    private fun dealUpdateUri2(uri: Uri) {
        try {
            if (ContentUris.parseId(uri) == -1L) return

            pendingUpdateUris.add(uri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshRootTree(node: FolderNode) {
    }
}
