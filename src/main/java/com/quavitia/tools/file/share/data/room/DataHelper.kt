/*
 * Keeps a single Room database entry point for recording sent and received items and for reading
 * them back. Items are routed by their concrete type to one DAO per table; before each insert the
 * row id is zeroed and the object's hash is briefly swapped for a type-specific key, then restored
 * once the DAO returns the new id. Folders are saved as trees whose children and media are stored
 * only as comma-joined id strings. The load methods turn those strings back into objects by
 * querying MediaStore and the folder table, filling the per-type maps held on each FolderInfo. The
 * sequential loader tracks work with an AtomicInteger; the background loader relies on joining a
 * coroutine job.
 */
package com.quavitia.tools.file.share.data.room

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.DocumentSaveHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.helper.hasFile
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.util.log.logV
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * 数据库操作 辅助
 */
class DataHelper(ctx: Context) {

    /**
     * Holds one process-wide instance built lazily; the volatile field plus the second null check
     * inside synchronized make concurrent first callers share one DataHelper. Only the context
     * from the first call is used, later calls ignore theirs.
     */
    companion object {
        @Volatile
        private var instance: DataHelper? = null
        fun getInstance(context: Context): DataHelper =
            instance ?: synchronized(this) {
                instance ?: DataHelper(context).also { instance = it }
            }
    }

    /**
     * Assigned once in init from AppDatabase.getInstance; every DAO call in this class goes
     * through it.
     */
    private val database: AppDatabase

    private suspend fun runEmptyTransaction(database : AppDatabase){
        database.withTransaction {
            // DO NOTHING
        }
    }

    init {
        database = AppDatabase.getInstance(ctx)
    }

    /**
     * Sorts the items by concrete type into one list per table, then issues one batched DAO delete
     * per non-empty list and sums the counts the DAOs return. Items of any other TransferData
     * subtype match no branch and are ignored. Example: two ImageInfo and one ApkInfo give one
     * imageDao delete and one apkDao delete, returning 3 if all three rows existed.
     */
    fun deleteInfo(vararg info: TransferData): Int {
        val documents = mutableListOf<DocumentInfo>()
        val images = mutableListOf<ImageInfo>()
        val videos = mutableListOf<VideoInfo>()
        val audios = mutableListOf<AudioInfo>()
        val apks = mutableListOf<ApkInfo>()
        val contacts = mutableListOf<ContactInfo>()
        val folders = mutableListOf<FolderInfo>()
        info.forEach {
            when (it) {
                is DocumentInfo -> {
                    documents.add(it)
                }
                is ImageInfo -> {
                    images.add(it)
                }
                is VideoInfo -> {
                    videos.add(it)
                }
                is AudioInfo -> {
                    audios.add(it)
                }
                is ApkInfo -> {
                    apks.add(it)
                }
                is ContactInfo -> {
                    contacts.add(it)
                }
                is FolderInfo -> {
                    folders.add(it)
                }
            }
        }
        var total = 0
        //批量删除
        if (documents.isNotEmpty()) {
            total += database.documentDao().deleteDocument(*documents.toTypedArray())
        }
        if (images.isNotEmpty()) {
            total += database.imageDao().delete(*images.toTypedArray())
        }
        if (folders.isNotEmpty()) {
            total += database.folderDao().delete(*folders.toTypedArray())
            folders.filter { it.level == 0 }.map {
                it.folderId
            }
        }
        if (contacts.isNotEmpty()) {
            total += database.contactDao().delete(*contacts.toTypedArray())
        }
        if (audios.isNotEmpty()) {
            total += database.audioDao().delete(*audios.toTypedArray())
        }
        if (apks.isNotEmpty()) {
            total += database.apkDao().delete(*apks.toTypedArray())
        }
        if (videos.isNotEmpty()) {
            total += database.videoDao().delete(*videos.toTypedArray())
        }
        return total
    }

    /**
     * 插入接收数据
     * 或者发送数据
     */
    fun insertTransferData(vararg data: TransferData) {
        // For each item the id is zeroed and hash replaced by a key derived from mediaId with the
        // type's hash function, the DAO insert result becomes the new id, and the caller's hash is
        // put back, so the only lasting change on the object is its id.
        data.forEach {
            when (it) {
                is DocumentInfo -> {
                    logV("DocumentInfo ${it.displayName} ${it.size}")
                    val old = it.hash
                    it.hash = TransferData.hash4other(it.mediaId)
                    //清空ID
                    it.documentId = 0
                    it.documentId = database.documentDao().insertDocument(it)
                    it.hash = old
                }
                is ImageInfo -> {
                    val old = it.hash
                    it.imageId = 0 //清空ID
                    it.hash = TransferData.hash4image(it.mediaId)
                    it.imageId = database.imageDao().insert(it)
                    it.hash = old
                }
                is AudioInfo -> {
                    val old = it.hash
                    it.audioId = 0
                    it.hash = TransferData.hash4audio(it.mediaId)
                    it.audioId = database.audioDao().insert(it)
                    it.hash = old
                }
                is VideoInfo -> {
                    val old = it.hash
                    it.videoId = 0 //清空ID
                    it.hash = TransferData.hash4video(it.mediaId)
                    it.videoId = database.videoDao().insert(it)
                    it.hash = old
                }
                is ApkInfo -> {
                    val old = it.hash
                    // Only an ApkInfo with a negative status gets the apk-specific hash; otherwise
                    // the row is written with the object's current hash.
                    if (it.status < 0) {
                        it.hash = TransferData.hash4apk(it.mediaId)
                    }
                    logV("ApkInfo ${it.displayName} ${it.size}")
                    it.apkId = 0 //清空ID
                    it.apkId = database.apkDao().insert(it)
                    it.hash = old
                }
                is ContactInfo -> {
                    // Contacts without a mediaUri are not stored. For the rest the key comes from
                    // the numeric last segment of the uri, so a uri ending in /42 gives
                    // hash4contact(42).
                    it.mediaUri?.let { u: Uri ->
                        val old = it.hash
                        it.contactId = 0 //清空ID
                        it.hash = TransferData.hash4contact(ContentUris.parseId(u))
                        logV("insertTransferData Contact ${it.displayName}")
                        it.contactId = database.contactDao().insert(it)
                        it.hash = old
                    }
                }
                is FolderInfo -> {
                    // Only top-level folders start a tree insert; nested folders are reached
                    // through insertFolderTree recursion from their parent.
                    if (it.level == 0) {
                        insertFolderTree(it)
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * Saves a folder subtree depth-first, so every child row is inserted and has its folderId
     * before the parent row records it. The parent keeps only finished children in folderIds,
     * joined by commas: finished children with ids 5 and 9 give "5,9", while an unfinished child
     * is still inserted but left out of the list.
     */
    private fun insertFolderTree(info: FolderInfo) {
        info.childFolderSend.values.forEach {
            insertFolderTree(it)
        }
        info.folderIds = info.childFolderSend.values.filter {
            it.isFinishStatus()
        }.mapNotNull {
            it.folderId
        }.joinToString(separator = ",")
        logV("insertFolder folder name = ${info.displayName}, folderIds = ${info.folderIds}")
        // tempSend maps a folder-start signal type to that type's items; each non-empty map
        // becomes one comma-joined id string on the matching column.
        info.tempSend.forEach { (t: Int, m: Map<Long, TransferData>) ->
            if (m.isNotEmpty()) {
                //生成Ids
                val ids = StringBuilder().run {
                    var pos = 0
                    m.values.forEach { s: TransferData ->
                        s.origin

                        val mediaId = if (s.isFinishStatus()) s.mediaId else null
                        if (mediaId == null) return@forEach

                        if (pos > 0) {
                            append(",")
                        }
                        append(mediaId)
                        pos++
                    }
                    toString()
                }
                logV("insertFolder folder name = ${info.displayName}, type = $t ,ids = $ids")
                // 按媒体类型写入对应的 Ids
                when (t) {
                    TransferInterface.SIGN_FOLDER_START_DOC -> {
                        info.documentIds = ids
                    }
                    TransferInterface.SIGN_FOLDER_START_VIDEO -> {
                        info.videoIds = ids
                    }
                    TransferInterface.SIGN_FOLDER_START_IMAGE -> {
                        info.imageIds = ids
                    }
                    TransferInterface.SIGN_FOLDER_START_AUDIO -> {
                        info.audioIds = ids
                    }
                    TransferInterface.SIGN_FOLDER_START_APK -> {
                        info.apkIds = ids
                    }
                }
            }
        }
        // Same hash swap as for single items, keyed here on the path string's hashCode, so folders
        // with equal paths are stored with the same hash.
        val hash: Long = info.hash
        info.folderId = 0
        info.hash = TransferData.hash4recordFolder(info.path.hashCode().toLong())
        info.folderId = database.folderDao().insert(info)
        info.hash = hash
        logV("insertFolder folder na = ${info.displayName}, folderId = ${info.folderId}")
    }

    fun deleteRecord(record: Record) {
        database.recordDao().deleteRecord(record)
    }

    fun deleteRecord(id: Int): Int {
        return database.recordDao().deleteRecord(id)
    }

    /**
     * Room LiveData runs the query off the main thread and emits again whenever a table the query
     * reads changes.
     */
    fun loadAllRecord(): LiveData<List<RecordWithAll>> = database.recordDao().loadAllRecord()

    fun loadApkRecord(): List<ApkInfo> {
        return filterExist(database.apkDao().query())
    }

    fun loadAudioRecord(): List<AudioInfo> {
        return filterExist(database.audioDao().loadAudioReceive())
    }

    fun loadContact(): List<ContactInfo> {
        return database.contactDao().loadContact()
    }

    fun loadDocument(): List<DocumentInfo> {
        return filterExist(database.documentDao().loadDocument())
    }

    fun loadFolder(): List<FolderInfo> {
        return database.folderDao().query4Send()
    }

    /**
     * The DAO takes Int ids, so folderId must fit in Int; no matching row gives null.
     */
    fun loadFolder4Id(folderId: Long): FolderInfo? {
        return database.folderDao().query4FolderId(listOf(folderId.toInt())).firstOrNull()
    }

    /**
     * Fills the five per-type media maps of a folder from MediaStore, using the id strings saved
     * by insertFolderTree. A type is queried only when its id string is non-empty and its map
     * still empty, so repeated calls do not reload. Each row becomes an item with origin 2 and is
     * passed to call with its hashCode4Default; only a non-null result is stored under that key,
     * letting call replace or drop items. The queries run one after another, each suspending until
     * it finishes.
     */
    suspend fun loadFolderChildMedia(
        context: Context,
        counter: AtomicInteger, //计数
        folder: FolderInfo,
        call: (Long, TransferData) -> TransferData?
    ) {
        if (folder.videoIds.length > 0 && folder.videoListMedia.isEmpty()) {
            loadMedia(
                context,
                counter,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoInfo.PROJECTION,
                folder.videoIds,
            ) { cursor ->
                VideoInfo.create4Cursor(cursor).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { videoInfo ->
                    folder.videoListMedia[videoInfo.hashCode4Default] = videoInfo
                }
            }
        }
        if (folder.imageIds.length > 0 && folder.imageListMedia.isEmpty()) {
            loadMedia(
                context,
                counter,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageInfo.PROJECTION_IMAGE,
                folder.imageIds,
            ) { cursor ->
                val imageInfo: ImageInfo? = try {
                    ImageInfo.create4Cursor(cursor)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                imageInfo?.apply {
                    origin = 2
                }?.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    folder.imageListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
        if (folder.audioIds.length > 0 && folder.audioListMedia.isEmpty()) {
            loadMedia(
                context,
                counter,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AudioInfo.PROJECTION,
                folder.audioIds,
            ) { cursor ->
                AudioInfo.create4Cursor(cursor).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { audioInfo ->
                    folder.audioListMedia[audioInfo.hashCode4Default] = audioInfo
                }
            }
        }
        // Apk ids are looked up in the general files table with the document projection, and each
        // row is turned into an ApkInfo with packageApkInfo set to false.
        if (folder.apkIds.length > 0 && folder.apkListMedia.isEmpty()) {
            val action: (Cursor) -> Unit = { cursor ->
                ApkInfo.createPackageApkInfo(
                    context, cursor, packageApkInfo = false
                ).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    folder.apkListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
            loadMedia(
                context,
                counter,
                MediaStore.Files.getContentUri("external"),
                DocumentInfo.PROJECTION_DOCUMENT,
                folder.apkIds,
                action
            )
            buildQ()
        }
        if (folder.documentIds.length > 0 && folder.documentListMedia.isEmpty()) {
            loadMedia(
                context,
                counter,
                MediaStore.Files.getContentUri("external"),
                DocumentInfo.PROJECTION_DOCUMENT,
                folder.documentIds,
            ) { cursor ->
                DocumentInfo.createDocumentInfo4Media(
                    cursor
                ).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    folder.documentListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
    }

    /**
     * Same per-type filling and same call contract as loadFolderChildMedia, but each query is
     * launched as a child coroutine of scope on the IO dispatcher and this method returns at once.
     * Completion is known only by joining the job that owns scope. Each launch writes to a
     * different map.
     */
    fun loadFolderChildMedia2(
        ctx: Context,
        scope: CoroutineScope,
        pInfo: FolderInfo,
        call: (Long, TransferData) -> TransferData?
    ) {
        if (pInfo.videoIds.length > 0 && pInfo.videoListMedia.isEmpty()) {
            loadMediaInBackground(
                ctx,
                scope,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoInfo.PROJECTION,
                pInfo.videoIds,
            ) { cursor ->
                VideoInfo.create4Cursor(cursor).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    pInfo.videoListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
        if (pInfo.imageIds.length > 0 && pInfo.imageListMedia.isEmpty()) {
            loadMediaInBackground(
                ctx,
                scope,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageInfo.PROJECTION_IMAGE,
                pInfo.imageIds,
            ) { cursor ->
                ImageInfo.create4Cursor(cursor).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    pInfo.imageListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
        if (pInfo.audioIds.length > 0 && pInfo.audioListMedia.isEmpty()) {
            loadMediaInBackground(
                ctx,
                scope,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AudioInfo.PROJECTION,
                pInfo.audioIds,
            ) { cursor ->
                AudioInfo.create4Cursor(cursor).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    pInfo.audioListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
        if (pInfo.apkIds.length > 0 && pInfo.apkListMedia.isEmpty()) {
            loadMediaInBackground(
                ctx,
                scope,
                MediaStore.Files.getContentUri("external"),
                DocumentInfo.PROJECTION_DOCUMENT,
                pInfo.apkIds,
            ) { cursor ->
                ApkInfo.createPackageApkInfo(
                    ctx, cursor, packageApkInfo = false
                ).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    pInfo.apkListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
        if (pInfo.documentIds.length > 0 && pInfo.documentListMedia.isEmpty()) {
            loadMediaInBackground(
                ctx,
                scope,
                MediaStore.Files.getContentUri("external"),
                DocumentInfo.PROJECTION_DOCUMENT,
                pInfo.documentIds,
            ) { cursor ->
                DocumentInfo.createDocumentInfo4Media(
                    cursor
                ).apply {
                    origin =
                        2
                }.let {
                    call(it.hashCode4Default, it)
                }?.let { chooseAbleFile ->
                    pInfo.documentListMedia[chooseAbleFile.hashCode4Default] = chooseAbleFile
                }
            }
        }
    }

    /**
     * Loads the folder's media with a callback that keeps every item, then polls counter every 8
     * ms until it reaches zero, then reads child folder rows. Ids are split on commas, empty
     * pieces dropped and at most the first 32 kept, so "4,,7" queries ids 4 and 7. Child folders
     * are read only while childFolderSend is still empty.
     */
    @SuppressLint("Recycle")
    suspend fun loadFolderRoot4Child(context: Context, folderInfo: FolderInfo) {
        //加载 文件夹具体的条目
        val counter = AtomicInteger(0)
        loadFolderChildMedia(context, counter, folderInfo) { _, data ->
            data
        }
        while (counter.get() > 0) {
            delay(8)
        }
        if (folderInfo.folderIds.isNotEmpty() && folderInfo.childFolderSend.isEmpty()) {
            val folderResults: List<FolderInfo> = database.folderDao().query4FolderId(
                folderInfo.folderIds.split(",")
                    .filter { it.isNotEmpty() }.take(32).map { it.toInt() }.toList(),
            )
            folderResults.forEach { fo: FolderInfo ->
                folderInfo.childFolderSend[fo.hashCode4Default] = fo
            }
        }
    }

    /**
     * Starts media loading in a GlobalScope job and reads child folder rows from the database
     * while it runs. The returned list holds the newly read child folders first, then images,
     * videos, audios, apks and documents. If childFolderSend was already filled, no folders are
     * queried and none appear in the list.
     */
    @SuppressLint("Recycle")
    suspend fun loadFolderRoot4Child2(ctx: Context, folderInfo: FolderInfo): List<TransferData> {
        val pInfo = folderInfo
        val job: Job = GlobalScope.launch {
            loadFolderChildMedia2(ctx, this, pInfo) { _, value ->
                value
            }
        }
        val children = mutableListOf<TransferData>()
        if (folderInfo.folderIds.isNotEmpty() && folderInfo.childFolderSend.isEmpty()) {
            val folderResults: List<FolderInfo> = database.folderDao().query4FolderId(
                folderInfo.folderIds.split(",").take(32).map { it.toInt() }.toList(),
            )
            folderResults.forEach { fo: FolderInfo ->
                folderInfo.childFolderSend[fo.hashCode4Default] = fo
                children.add(fo)
            }
        }
        // join waits for the child coroutines launched inside this job too, so every map is
        // complete before it is copied below.
        job.join()
        //查询所有的子条目
        children.run {
            addAll(pInfo.imageListMedia.values)
            addAll(pInfo.videoListMedia.values)
            addAll(pInfo.audioListMedia.values)
            addAll(pInfo.apkListMedia.values)
            addAll(pInfo.documentListMedia.values)
        }
        return children
    }

    /**
     * 这个查询仅仅查询 下层FolderInfo
     */
    fun loadFolderRoot4ChildFolder(folderInfo: FolderInfo) {
        // Reads only the next level of folders: at most the first 32 ids, each of which must parse
        // as an Int or toInt throws.
        if (folderInfo.folderIds.isNotEmpty() && folderInfo.childFolderSend.isEmpty()) {
            val folderResults: List<FolderInfo> = database.folderDao().query4FolderId(
                folderInfo.folderIds.split(",").take(32).map { it.toInt() }.toList(),
            )
            folderResults.forEach { fo: FolderInfo ->
                folderInfo.childFolderSend[fo.hashCode4Default] = fo
            }
        }
    }

    fun loadImageRecord(): List<ImageInfo> {
        return filterExist(database.imageDao().query())
    }

    fun loadVideoRecord(): List<VideoInfo> {
        return filterExist(database.videoDao().query())
    }

    /**
     * Runs one MediaStore query on the IO dispatcher for rows whose _id is in ids, e.g. "12,40"
     * gives the selection "_id in (12,40)", and hands each row to onCursor. counter is raised
     * before the query and lowered after it, each by a compare-and-set retried until it succeeds,
     * so it counts loads in progress. An exception from onCursor ends the loop for the remaining
     * rows, is printed, and the cursor is still closed. A null cursor goes straight to the
     * decrement.
     */
    @SuppressLint("Recycle")
    private suspend fun loadMedia(
        context: Context,
        counter: AtomicInteger,
        uri: Uri,
        projection: Array<String>,
        ids: String,
        onCursor: (Cursor) -> Unit
    ) {
        // An empty id string would make the selection "_id in ()", so nothing is queried.
        if (ids.isEmpty()) return
        withContext(Dispatchers.IO) {
            //循环知道添加成功 compareAndSet
            while (!counter.compareAndSet(counter.get(), counter.get() + 1)) {
                logV("loadMedia 加载线程 数据+1 失败")
            }
            context.contentResolver.query(
                uri,
                projection,
                "_id in ("
                        + ids
                        + ')',
                null,
                null
            )?.let {
                try {
                    if (it.moveToFirst()) {
                        do {
                            onCursor(it)
                        } while (it.moveToNext())
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    it.closeQuietly()
                }
            }
            while (!counter.compareAndSet(counter.get(), counter.get() - 1)) {
                logV("loadMedia 加载线程 数目 -1 失败")
            }
        }
    }

    /**
     * Counterpart of loadMedia that launches the query as a new coroutine of scope and returns
     * immediately; it keeps no counter, so the caller's only completion signal is the job owning
     * scope. Cursor handling, exception printing and closing match loadMedia.
     */
    @SuppressLint("Recycle")
    private fun loadMediaInBackground(
        context: Context,
        scope: CoroutineScope,
        uri: Uri,
        projection: Array<String>,
        ids: String,
        onCursor: (Cursor) -> Unit
    ) {
        if (ids.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            context.contentResolver.query(
                uri,
                projection,
                "_id in ("
                        + ids
                        + ')',
                null,
                null
            )?.let {
                try {
                    if (it.moveToFirst()) {
                        do {
                            onCursor(it)
                        } while (it.moveToNext())
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    it.closeQuietly()
                }
            }
        }
    }

    /**
     * Casts the DAO result to MutableList, which needs the runtime list to be mutable, passes it
     * to the filterExist overload with a lambda that always returns false, and returns that same
     * list object.
     */
    private fun <T : TransferData> filterExist(list: List<T>): List<T> {
        filterExist(list as MutableList<T>) {
            false
        }
        return list
    }

    private fun createRootFolder(): FolderInfo {
        val rootFolderInfo = FolderInfo("root", 0, "root")
        database.folderDao().queryAll()
        return rootFolderInfo
    }

    /**
     * Attaches every folder from query4Send as a child of an unsaved root folder, or returns null
     * when there are none, so an empty result is told apart from an empty root.
     */
    private fun buildSendRootFolder(): FolderInfo? {
        val folderList = database.folderDao().query4Send()
        if (folderList.isNotEmpty()) {
            val rootFolder = FolderInfo("root", 0, "")
            folderList.forEach {
                rootFolder.childFolderSend[it.hashCode4Default] = it
            }
            return rootFolder
        }
        return null
    }

    /**
     * Asks DocumentSaveHelper for the temporary location only when hasStorage reports storage
     * access.
     */
    private fun prepareTemporary(context: Context) {
        if (hasStorage(context)) {
            val needCreate: MutableList<Pair<Any, Any>> = mutableListOf<Pair<Any, Any>>()
            needCreate.forEach {

            }
            DocumentSaveHelper.getTemporary(context)
        }
    }

    /**
     * 检查文件访问权限
     */
    private fun checkFileAccess(context: Context) {
        // Calls hasFile only when hasStorage reports storage access.
        if (hasStorage(context)) {
            hasFile()
        }
    }

    private fun initialize() {
    }


    /**
     * Returns every folder row unfiltered, unlike loadFolder, which goes through query4Send.
     */
    fun testAll(): List<FolderInfo> {
        return database.folderDao().queryAll()
    }

}
