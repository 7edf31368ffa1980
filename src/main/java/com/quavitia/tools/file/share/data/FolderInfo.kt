/*
 * Models a directory as one transfer item that holds its files in five per-type maps and its
 * subfolders in a map keyed by hash. sendFile writes the folder as a framed byte stream: a start
 * sign and hash, then each waiting file as sign, hash, its own payload and an end sign, then each
 * waiting subfolder recursively, then a closing sign. receiveFile reads that framing back and uses
 * a stack of opened signs to find where this folder ends, handing each framed item to the child
 * whose hash matches. toJson and create4Json save and rebuild the same tree, with files grouped
 * under type names and subfolders under "child". Only the top-level folder (level 0) updates its
 * own progress fields.
 */
package com.quavitia.tools.file.share.data

import android.app.Application
import android.content.Context
import android.provider.DocumentsContract
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.helper.buildDebug
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.helper.toLong
import com.quavitia.tools.file.share.util.log.logD
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.folder.FolderNode
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Room entity for the "folder" table that also inherits the parent class's indices. The fifth
 * base-class argument is the path's hashCode widened to Long with bit 55 set. For example, a path
 * hash of 5 gives 36028797018963973. A negative hash is sign-extended, so bit 55 is already set
 * and the value keeps the plain hash.
 */
@Entity(tableName = "folder", inheritSuperIndices = true)
class FolderInfo(name: String, size: Long, path: String) :
    TransferData(DocumentsContract.Document.MIME_TYPE_DIR, name, size, path, path.hashCode().toLong() or (1L shl 55)) {

    /**
     * Room fills this in on insert, so it stays 0 for a folder that has never been stored.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "folder_id")
    var folderId = 0L

    /**
     * 层级，最顶层为0。
     */
    var level = 0

    @Ignore
    var parentFolderId = 0L

    /**
     * 子文件夹 id。
     */
    @ColumnInfo(name = "folder_ids")
    var folderIds = ""

    /**
     * 父文件夹路径
     */
    @Ignore
    var parentFolderPath = ""

    /**
     * 发送端 该文件夹内部目录地址
     */
    @Ignore
    var sendPath = ""

    /**
     * 暂存子文件夹，以 hashCode 为键
     */
    @Ignore
    val childFolderSend = mutableMapOf<Long, FolderInfo>()

    /**
     * 暂存接收到的文件夹
     */
    @Ignore
    val childFolderSave = mutableListOf<FolderInfo>()

    /**
     * 文件夹内部图片 id。
     */
    @ColumnInfo(name = "image_ids")
    var imageIds = ""

    /**
     * Images in this folder keyed by hash. The same map object is also reachable through tempSend,
     * so a write through either one shows up in both.
     */
    @Ignore
    val imageListMedia = mutableMapOf<Long, TransferData>()

    /**
     * 文件夹内部视频 id。
     */
    @ColumnInfo(name = "video_ids")
    var videoIds = ""

    @Ignore
    val videoListMedia = mutableMapOf<Long, TransferData>()

    /**
     * 文件夹内部音频 id。
     */
    @ColumnInfo(name = "audio_ids")
    var audioIds = ""

    @Ignore
    val audioListMedia = mutableMapOf<Long, TransferData>()

    /**
     * 文件夹内部文档 id。
     */
    @ColumnInfo(name = "document_ids")
    var documentIds = ""

    @Ignore
    val documentListMedia = mutableMapOf<Long, TransferData>()

    /**
     * 文件夹内部安装包 id。
     */
    @ColumnInfo(name = "apk_ids")
    var apkIds = ""

    @Ignore
    val apkListMedia = mutableMapOf<Long, TransferData>()

    /**
     * Maps each file-type start sign to the matching per-type map. sendFile iterates it,
     * receiveFile looks items up in it by sign, toJson serializes it, and restoreMediaList fills
     * it. mutableMapOf keeps insertion order, so files are sent in the order document, video,
     * audio, image, apk.
     */
    @Ignore
    val tempSend = mutableMapOf<Int, MutableMap<Long, TransferData>>()

    /**
     * 目录树结构。
     */
    @Ignore
    private var dirNode: FolderNode? = null

    /**
     * Puts the five media maps into tempSend by reference, not by copy. This has to run before any
     * code that fills or reads tempSend.
     */
    init {
        tempSend[TransferInterface.SIGN_FOLDER_START_DOC] = documentListMedia
        tempSend[TransferInterface.SIGN_FOLDER_START_VIDEO] = videoListMedia
        tempSend[TransferInterface.SIGN_FOLDER_START_AUDIO] = audioListMedia
        tempSend[TransferInterface.SIGN_FOLDER_START_IMAGE] = imageListMedia
        tempSend[TransferInterface.SIGN_FOLDER_START_APK] = apkListMedia
    }

    /**
     * Stack of start signs opened while receiving and not yet closed. receiveFile loops until the
     * stack is empty. It is a field, so it belongs to this object, and each child folder uses its
     * own stack.
     */
    @Ignore
    private val pendingSigns = LinkedList<Int>()

    /**
     * No-argument form that delegates with empty name and path and zero size.
     */
    constructor() : this("", 0, "")

    /**
     * True only when both the inherited recordId and the Room-generated folderId are non-zero.
     */
    fun isFromRecord(): Boolean {
        return recordId != 0L && folderId != 0L
    }

    /**
     * 跳过 文件夹内数据。逐个解析文件信息，直到该文件夹全部解析完毕
     */
    private fun skipFolder(stream: InputStream): Int {
        // Consumes one subfolder's framing without storing anything. The stack is seeded with a
        // folder start sign because the caller has already read the subfolder's outer header. The
        // loop runs until the matching outer end sign has been read. receiveFile ignores the
        // return value, which is always 1.
        logV("skipFolder folder ${this.displayName}. start")
        val linkedList = LinkedList<Int>()

        linkedList.offerLast(TransferInterface.SIGN_FOLDER_START_DIR)
        while (linkedList.isNotEmpty()) {
            val sign = readByteArray(stream, TransferInterface.temp4).toInt()
            when {
                TransferInterface.isEnd4Folder(sign) || TransferInterface.isEnd4File(sign) -> {
                    val signForPeek = linkedList.pollLast()
                    if ((signForPeek == null || TransferInterface.isCorrespond(signForPeek, sign)) && buildDebug()) {
                        throw Exception("流出问题了")
                    }
                }

                // A nested folder header is followed by an 8-byte hash, which is read and dropped.
                TransferInterface.isStart4Folder(sign) -> {
                    linkedList.offerLast(sign)
                    readByteArray(stream, TransferInterface.temp8)
                }

                // A file header is followed by an 8-byte hash and then the file's own encoded
                // data, which skipTransferData skips over.
                TransferInterface.isStart4File(sign) -> {
                    linkedList.offerLast(sign)
                    readByteArray(stream, TransferInterface.temp8)
                    TransferData.skipTransferData(stream)
                }

                else -> {
                }
            }
        }
        logV("skipFolder folder ${this.displayName}. end")
        return 1
    }

    override fun receiveFile(
        ctx: Application,
        input: InputStream,
        error: (hashCode: Long) -> Unit,
        notifyProgress: (total: Long, changed: Long) -> Unit,
        call: (result: Int, hashCode: Long, data: TransferData) -> Unit
    ): Int {
        // Only the top-level folder wraps the progress callback to update its own fields. Deeper
        // levels pass the caller's callback through, so all levels report into the one root.
        logV("receiveFile folder ${this.displayName} , level = $level")
        //只有最顶层 才会发飙进度
        val newNotifyProgress: (total: Long, changed: Long) -> Unit = if (level == 0) {
            { length: Long, changed: Long ->
                nowByte += length
                // Adds each reported length to nowByte and turns the total into a percentage. For
                // example, 250 of a transferFileSize of 1000 gives 25. If transferFileSize is 0,
                // the Double result is NaN or Infinity, which toInt maps to 0 or Int.MAX_VALUE.
                progress = (nowByte.toDouble() / transferFileSize * 100).toInt()
                notifyProgress.invoke(length, changed)
            }
        } else {
            notifyProgress
        }

        tempSend.apply {
            logV("receiveFile folder tempSend size = $size")
            forEach {
                logV("receiveFile folder ${typeNameMap[it.key]} size = ${it.value.size}")
            }
        }
        // Each pass reads a 4-byte sign. The folder's own opening header carries its own
        // hashCode4Default, so that header is only pushed onto pendingSigns and triggers no child
        // lookup.
        logV("receiveFile folder ${this.displayName} start")
        do {
            val sign = readByteArray(input, TransferInterface.temp4).toInt()
            when {
                // Any end sign pops the newest open sign. isCorrespond is checked only for the
                // log, so a mismatch does not stop reading.
                TransferInterface.isEnd4Folder(sign) || TransferInterface.isEnd4File(sign) -> {
                    val signForPeek = pendingSigns.pollLast()
                    if (signForPeek != null) {
                        val isCorrespond = TransferInterface.isCorrespond(signForPeek, sign)
                        logV("receiveFile folder isEnd4Folder ${TransferInterface.isEnd4Folder(sign)},isEnd4File = ${TransferInterface.isEnd4File(sign)},TransferInterface.isCorrespond $isCorrespond")
                    }
                }

                // A subfolder start is pushed, and then its hash selects the child from
                // childFolderSend. The child's receiveFile reads the subfolder's inner frame with
                // its own stack. The outer end sign that follows is then popped here.
                TransferInterface.isStart4Folder(sign) -> {
                    logV("receiveFile folder isStart4Folder")
                    pendingSigns.addLast(sign)
                    val childHashCode = readByteArray(input, TransferInterface.temp8).toLong()
                    if (childHashCode != hashCode4Default) {
                        val childFolder = childFolderSend[childHashCode]
                        if (childFolder != null) {
                            logV("receiveFile folder isStart4Folder, ${childFolder.displayName}")
                            childFolder.receiveFile(ctx, input, error, newNotifyProgress, call)
                        } else {
                            logV("receiveFile folder isStart4Folder, child is null")
                            // No child is known for this hash, so the error callback gets the
                            // hash. skipFolder then consumes the subfolder through its outer end
                            // sign. Because that end sign is never seen by this loop, the start
                            // sign pushed just above is popped by hand.
                            error.invoke(childHashCode)
                            //                            子文件夹数据 创建失败。
                            skipFolder(input)
                            //                            本级头部弹出 流出一级
                            pendingSigns.pollLast()
                            call.invoke(TransferInterface.FILE_ERROR_T_, childHashCode, this)
                        }
                    }
                }

                // A file start is pushed, and then the file is found by hash in the per-type map
                // for that sign. Unknown hashes have their data skipped, and the file's end sign
                // pops the stack on a later pass.
                TransferInterface.isStart4File(sign) -> {
                    logV("receiveFile folder isStart4File")
                    pendingSigns.addLast(sign)
                    val dataMap = tempSend[sign]
                    if (dataMap == null) {
                        if (buildDebug()) {
                            IOException("流出问题 tempSend[sign]").printStackTrace()
                        }
                    } else {
                        val hashCode = readByteArray(input, TransferInterface.temp8).toLong()
                        val dataInfo = dataMap[hashCode]
                        if (dataInfo != null) {
                            logV("receiveFile folder isStart4File, ${dataInfo.displayName}")
                            dataInfo.receiveFile(ctx, input, error, newNotifyProgress, call)
                        } else {
                            logV("receiveFile folder isStart4File, data is null")
                            TransferData.skipTransferData(input)
                        }
                    }
                }

                else -> {
                    // An unrecognized sign is only logged, and the loop goes on to read the next 4
                    // bytes.
                    logV("stream appear error. Confident code？")
                }
            }
        } while (pendingSigns.isNotEmpty())
        logV("receiveFile folder ${this.displayName}. end")
        // Once the stack empties, this folder reports finish and returns the finish code.
        // receiveFile has no other return path.
        call.invoke(TransferInterface.FILE_FINISH_T_, hashCode4Default, this)
        return TransferInterface.FILE_FINISH_T_
    }

    override fun sendFile(
        ctx: Context,
        out: OutputStream,
        notifyProgress: (total: Long, changed: Long) -> Unit,
        call: (result: Int, hashCode: Long, data: TransferData) -> Unit
    ): Int {
        logV("send folder ${this.displayName} , level = $level")
        // Same top-level-only wrapping as in receiveFile, but it counts the sent bytes in
        // transferSize.
        val newNotifyProgress: (total: Long, changed: Long) -> Unit = if (level == 0) {
            { total: Long, changed: Long ->
                transferSize += changed
                // Percentage of bytes sent against the folder size. For example, 400 of 1000 gives
                // 40. If more bytes are sent than size, the denominator becomes twice the sent
                // amount, so 1500 sent gives 50. When both values are 0, the Float result is NaN,
                // which toInt turns into 0.
                progress = (transferSize.toFloat() / (if (size < transferSize) transferSize * 2 else size) * 100f).toInt()
                notifyProgress.invoke(total, changed)
            }
        } else {
            notifyProgress
        }
        val hash = hashCode4Default
        // -81 means neither cancelled nor failed. If the folder is already cancelled or failed,
        // the status is reported and nothing is written.
        if (checkSendStatus(this) != -81) {
            call.invoke(checkSendStatus(this), hash, this)
            return checkSendStatus(this)
        }
        logV("send folder ${this.displayName} START_")
        // Opening header: the folder start sign followed by this folder's own hash, which the
        // receiving copy recognises as itself.
        out.write(TransferInterface.SIGN_FOLDER_START_DIR.toByteArray())
        out.write(hash.toByteArray())
//            把所有文件塞进去。只发送处于等待发送状态的文件。
        tempSend.mapValues { (sign, list) ->
            list.filter { it.value.isSendWaitStatus() }
                .forEach {
                    // Status is checked again before each file, so a cancel or error during
                    // sending stops any further items from being written.
                    if (checkSendStatus(this) == -81) {
                        logV(
                            "send folder for file.start sign = ${
                                sign
                            },'displayName = ${
                                it.value.displayName
                            }, type = ${it.value.mimeType}'"
                        )
                        out.write(sign.toByteArray())
                        out.write(it.key.toByteArray())
                        val result = it.value.sendFile(ctx, out, newNotifyProgress, call)
                        logV("send folder for file result = $result ${result == -84}")
                        // The end sign is written whatever result the file's sendFile returned, so
                        // the receiver's open/close counting stays balanced.
                        out.write(TransferInterface.getSignEnd(sign).toByteArray())
                        logV("send folder for file.end ${TransferInterface.getSignEnd(sign)}")
                    }
                }
        }
//            把所有文件夹塞进去。
        childFolderSend.filter { it.value.isSendWaitStatus() }
            .forEach { (key, value) ->
                logV(
                    "send folder for folder is 'displayName = ${
                        value.displayName
                    }, type = ${value.mimeType}'"
                )
                // Each subfolder is wrapped in an outer start sign and hash, plus an outer end
                // sign, around its own framed output. The receiver uses the outer hash to choose
                // the child object.
                if (checkSendStatus(this) == -81) {
                    logV("send folder for folder.start")
                    out.write(TransferInterface.SIGN_FOLDER_START_DIR.toByteArray())
                    out.write(key.toByteArray())
                    value.sendFile(ctx, out, newNotifyProgress, call)
                    value.folderId
                    out.write(TransferInterface.SIGN_FOLDER_END_DIR.toByteArray())
                    logV("send folder for folder.end")
                }
            }
        // The closing sign is written even after a cancel or error, so that every opening header
        // written above is closed.
        out.write(TransferInterface.SIGN_FOLDER_END_DIR.toByteArray())
        val result =
            if (checkSendStatus(this) != -81) {
                checkSendStatus(this)
            } else {
                TransferInterface.FILE_FINISH_T_
            }
        call.invoke(result, hash, this)
        return result
    }

    /**
     * 序列化为 JSON。
     */
    override fun toJson(): JSONObject {
        // Adds the level, then one array per named file type holding each file's JSON with its map
        // key as "hash". Subfolders go in the "child" array the same way.
        val data = super.toJson()
        data.put("level", level)
        logD("folder toJson ${this.displayName}, level= $level")
        tempSend.forEach { (sign, mapList) ->
            logD("folder toJson size = ${mapList.size}, name = $sign, type = ${typeNameMap[sign]}")
            typeNameMap[sign]?.let { key ->
                val childList = JSONArray()
                mapList.forEach { (hashCode, listData) ->
                    val obj = listData.toJson()
                    obj.put("hash", hashCode)
                    childList.put(obj)
                }
                data.put(key, childList)
            }
        }
//        子文件夹连同其 hash 一起序列化
        val childFolderList = JSONArray()
        logV("folder toJson ${childFolderSend.size}")
        childFolderSend.forEach { (key, value) ->
            val obj = value.toJson()
            obj.put("hash", key)
            childFolderList.put(obj)
        }
        data.put("child", childFolderList)
        logV("toJson folder length = ${data.length()}")
        return data
    }

    /**
     * 序列化 发传输流
     */
    override fun toTransfer(out: OutputStream, ctx: Application): Long {
        // Delegates to the parent class with no folder-specific data added.
        return super.toTransfer(out, ctx)
    }

    /**
     * Returns the directory-tree node attached by setDirNode, or null if none has been attached.
     */
    fun getDirNode(): FolderNode? {
        return dirNode
    }

    fun setDirNode(node: FolderNode?) {
        dirNode = node
    }

    companion object {

        /**
         * 文件类型标记 与 JSON 键 的对应关系
         */
        private val typeNameMap: Map<Int, String> = linkedMapOf(
            TransferInterface.SIGN_FOLDER_START_DOC to "document",
            TransferInterface.SIGN_FOLDER_START_VIDEO to "video",
            TransferInterface.SIGN_FOLDER_START_AUDIO to "audio",
            TransferInterface.SIGN_FOLDER_START_IMAGE to "image",
            TransferInterface.SIGN_FOLDER_START_APK to "apk"
        )

        /**
         * Inverse of typeNameMap. restoreMediaList uses it to turn a JSON key back into a
         * file-type sign.
         */
        private val typeSignMap: Map<String, Int> = linkedMapOf(
            "document" to TransferInterface.SIGN_FOLDER_START_DOC,
            "video" to TransferInterface.SIGN_FOLDER_START_VIDEO,
            "audio" to TransferInterface.SIGN_FOLDER_START_AUDIO,
            "image" to TransferInterface.SIGN_FOLDER_START_IMAGE,
            "apk" to TransferInterface.SIGN_FOLDER_START_APK
        )

        /**
         * Cancel takes priority over error. -81 is returned when the folder is neither.
         */
        private fun checkSendStatus(folderInfo: FolderInfo): Int {
            return if (folderInfo.isCancel4Send()) {
                logV("send folder ${folderInfo.displayName} isCancel")
                TransferInterface.FILE_CANCEL_T_
            } else if (folderInfo.isErrorSend()) {
                logV("send folder ${folderInfo.displayName} isError")
                TransferInterface.FILE_ERROR_T_
            } else {
                -81
            }
        }

        private fun restoreMediaList(
            /**
             * 文件夹的 JSON 对象。
             */
            jsonObject: JSONObject,
            /**
             * 用于存放解析出的数据的文件夹。
             */
            folderInfo: FolderInfo,
            /**
             * 处理解析出的媒体资源。
             */
            transferData: (TransferData) -> TransferData?,
            /**
             * 资源类型对应的 JSON 键
             */
            key: String,
            /**
             * 解析出 各种资源。
             */
            createData: (JSONObject) -> TransferData
        ) {
            // A missing key is only logged, so the folder keeps an empty map for that type.
            if (jsonObject.has(key)) {
                val array = jsonObject.getJSONArray(key)
                for (index in 0 until array.length()) {
                    val dataJSONObj: JSONObject? = array.getJSONObject(index)
                    if (dataJSONObj != null) {
                        // A key outside typeSignMap skips every element before anything is
                        // created.
                        val sign = typeSignMap[key] ?: continue
                        val dataInfo = createData.invoke(dataJSONObj)
                        // The status change is applied to whatever object the callback returns.
                        // The map below stores the freshly created dataInfo under its own hash,
                        // not the stored "hash" field.
                        dataInfo.origin = 2
                        transferData.invoke(dataInfo)?.apply {
//                    是发送者离开时剩下的文件。那么此时应该是等待接收状态。
                            if (isInitStatus()) {
                                setWaitReceive()
                            }
                        }
                        folderInfo.tempSend[sign]?.put(dataInfo.hash, dataInfo)
                    }
                }
            } else {
                logV("folder delaIt obj noHas $key as ${folderInfo.displayName} ")
            }
        }

        /**
         * 序列化恢复进文件夹伪合集。
         * @param [obj] 待恢复 json 对象
         */
        fun create4Json(
            obj: JSONObject,
            /**
             * 处理解析出的媒体资源。
             */
            data: (TransferData) -> TransferData?
        ): FolderInfo {
            val folderDisplayName = obj.getString("displayName")
            // A missing or unreadable size falls back to 0. A missing displayName, path or level
            // still makes the JSON getters throw.
            val size = try {
                obj.getLong("size")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: 0L
            val folderPath = obj.getString("path")
            val folder = FolderInfo(folderDisplayName, size, folderPath)
            folder.level = obj.getInt("level")
            logV("folder create4Json ${folder.displayName}")
            // Each child is rebuilt recursively and keyed by its own hashCode4Default, which
            // sendFile later writes as the subfolder's outer hash. A child still in its initial
            // status is given origin 2 and set to wait for receiving.
            if (obj.has("child")) {
                val array = obj.getJSONArray("child") // 子文件夹
                for (index in 0 until array.length()) {
                    val childObj = array.getJSONObject(index) //子文件夹json 对象
                    if (childObj != null) {
                        val childFolderInfo = create4Json(childObj, data)
                        childFolderInfo.apply {
//                    是发送者离开时剩下的文件。那么此时应该是等待接收状态。
                            if (isInitStatus()) {
                                origin = 2
                                setWaitReceive()
                            }
                        }
                        folder.childFolderSend[childFolderInfo.hashCode4Default] = childFolderInfo
                    }
                }
            } else {
                logV("folder delaIt obj noHas child as ${folder.displayName} ")
            }

            // Restores files by type in the order image, document, audio, video, apk, passing each
            // one through the caller's data callback.
            restoreMediaList(obj, folder, data, "image") {
                ImageInfo.create4Json(it)
            }
            restoreMediaList(obj, folder, data, "document") {
                DocumentInfo.create4Json(it)
            }
            restoreMediaList(obj, folder, data, "audio") {
                AudioInfo.create4Json(it)
            }
            restoreMediaList(obj, folder, data, "video") {
                VideoInfo.create4Json(it)
            }
            restoreMediaList(obj, folder, data, "apk") {
                ApkInfo.create4Json(it)
            }

            return folder
        }

        /**
         * 根据节点创建 数据
         */
        fun createFolder4DirNode(folderNode: FolderNode): FolderInfo {
            // Builds a folder from the node's name, size and current path without attaching the
            // node. createFolderNodeInFolderInfo below also attaches it.
            return FolderInfo(folderNode.folderName, folderNode.size, folderNode.nowPath)
        }

        /**
         * 创建父文件夹。
         */
        fun createFolder4Parent(name: String, path: String): FolderInfo {
            // A parent folder created this way starts with size 0 and no children.
            return FolderInfo(name, 0, path)
        }

        fun createFolderNodeInFolderInfo(folderNode: FolderNode): FolderInfo {
            return FolderInfo(folderNode.folderName, folderNode.size, folderNode.nowPath).apply {
                setDirNode(folderNode)
            }
        }

    }
}
