/*
 * Base view model for a file-transfer session between two peers. Subclasses supply the message
 * channel and four long-running coroutine jobs. This class keeps the send and receive state and
 * exposes it to the UI as LiveData. Outgoing items are held by id in fileSendMap, with their ids
 * queued in fileSendQueue, and incoming items are held in fileReceiveMap. Cancel, re-send, finish
 * and teardown logic read and change these maps. start() posts the progress holder, announces the
 * server role and launches any job not already running; stop() and destroy() cancel them. The
 * companion holds the numeric message and signal codes both sides use.
 */
package com.quavitia.tools.file.share.core.transfer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.quavitia.tools.file.share.core.transfer.msg.MsgData
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.helper.buildDebug
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.util.UnFlowLiveData
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

abstract class TransferInterface(ctx: Application) : AndroidViewModel(ctx) {

    /**
     * Each handle is read and written only inside synchronized(this) in start and stop. A non-null
     * handle means start will not launch that job again.
     */
    private var receiveMsgJob: Job? = null
    private var createSendLJob: Job? = null
    private var sendFileJob: Job? = null
    private var receiveFileJob: Job? = null

    val dataHelper = DataHelper.getInstance(ctx)

    val targetUserLiveData = MutableLiveData<User>()
    /**
     * Receives the value 1 from isTransferFinish once nothing is queued to send and nothing is
     * still arriving.
     */
    val finishTransfer = UnFlowLiveData<Int>()
    val disconnect = MutableLiveData<Boolean>()
    val storageSpace = MutableLiveData<Boolean>()
    val fileRList = MutableLiveData<Pair<Int,Collection<TransferData>>>()

    /**
     * One shared counter object. reSendCancel adds restarted items to it, and start publishes it
     * through progressLiveData paired with a null item.
     */
    val progress = ProgressTransfer()
    val progressLiveData = MutableLiveData<Pair<TransferData?,ProgressTransfer?>>()

    val cancelLiveData = MutableLiveData<TransferData>()
    val errorLiveData = MutableLiveData<TransferData>()
    val notifyUILiveData = MutableLiveData<Unit>()

    //key 为父文件夹id
    val fileSendWaitVerify = ConcurrentHashMap<Long, ConcurrentHashMap<Long, TransferData>>()

    /** mediaStoreId 等待校验列表*/
    val fileSendWaitVerify2 = ConcurrentHashMap<Long, Collection<TransferData>>()

    /** 发送列表*/
    val fileSendQueue = ConcurrentLinkedQueue<Long>()

    /** 待发送的对象 */
    val fileSendMap = ConcurrentHashMap<Long, TransferData>()

    /** 存在缓存中的[TransferData] */
    val fileReceiveMap = ConcurrentHashMap<Long, TransferData>()

    /**
     * Each abstract job factory is called only from start, and only while its stored handle is
     * null. The returned Job is kept so stop can cancel it.
     */
    abstract fun createSendL(): Job

    abstract fun sendMsg(msg: MsgData)
    abstract fun sendMsg(msgType: Int, msgInfo: String)

    abstract fun receiveMsg(): Job

    abstract fun receiveFile(): Job

    abstract fun sendFile(): Job

    /**
     * Returns true as soon as the send queue is empty, even while files are still arriving; the
     * receive count only decides whether finishTransfer is posted. For example, an empty queue
     * with one file receiving returns true but posts nothing. A non-empty queue returns false
     * without looking at fileReceiveMap. Passing isNeedTip = false never posts.
     */
    open fun isTransferFinish(isNeedTip: Boolean = true): Boolean {
        val send = fileSendQueue.isEmpty()
        var receive = 0
        if (send) {
            fileReceiveMap.values.forEach {
                if (it.isInTransitReceive() || it.isReceiveWaitStatus()) {
                    receive++
                }
            }
            // 只有在没有接收中的文件时才提示完成
            if (receive == 0 && isNeedTip)
                finishTransfer.postValue(1)
            return true
        }
        return false
    }

    fun reErrorList(vararg data: TransferData) {
        val sendItems = mutableListOf<TransferData>()
        val receiveItems = mutableListOf<TransferData>()
        data.forEach {
            if (it.isErrorReceive()) {
                receiveItems.add(it)
            } else if (it.isErrorSend()) {
                sendItems.add(it)
            }
        }
        sendItems.forEach {
        }
        receiveItems.forEach {

        }
    }

    /**
     * Asks the peer to restart cancelled items. Send-side items are only counted in progress and
     * announced by hash code. Receive-side items are reset locally first, and their JSON tells the
     * sender where to resume.
     */
    fun reSendCancel(vararg data: TransferData) {
        val sendItems = mutableListOf<TransferData>()
        val receiveItems = mutableListOf<TransferData>()
        // Because of the else-if, an item matching the send-side cancel check is never also
        // treated as a receive-side item.
        data.forEach {
            if (it.isCancel4Send()) {
                logV("reSendCancel is sendL ${it.displayName}")
                sendItems.add(it)
            } else if (it.isCancelReceive()) {
                logV("reSendCancel is receiveL ${it.displayName}")
                receiveItems.add(it)
            }
        }

        sendItems.forEach {
            progress.addSend(it)
            sendMsg(MSG_RE4CANCEL_SEND_FILE, it.hashCode4Default.toString())
        }
        receiveItems.forEach {
            progress.addReceive(it)
            // The reset must come before the JSON is built, because the JSON reads transferSize.
            // The message therefore always carries transferSize 0: a 5000-byte file cancelled at
            // 2000 bytes is announced with transferSize 0 and size 5000.
            it.setWaitReceive()
            it.progress = 1
            it.transferSize = 0
            val content = JSONObject().apply {
                put("hashCode", it.hashCode4Default)
                put("transferSize", it.transferSize)
                put("size", it.size)
            }.toString()
            sendMsg(MSG_RE4CANCEL_RECEIVE_FILE, content)
        }
    }

    /**
     * The progress holder is posted first so observers have it before any job reports. The role
     * message goes out before the jobs are launched.
     */
    open fun start() {
        progressLiveData.postValue(Pair(null, progress))
        logV("TransferInterface start")
        sendMsg(USER_SERVER_SEND_TYPE, "USER_SERVER_SEND_TYPE")

        // Sharing the lock with stop means a concurrent start and stop cannot leave a running job
        // unrecorded or launch a duplicate.
        synchronized(this) {
            if (receiveMsgJob == null)
                receiveMsgJob = receiveMsg()
            if (createSendLJob == null)
                createSendLJob = createSendL()
            if (sendFileJob == null)
                sendFileJob = sendFile()
            if (receiveFileJob == null)
                receiveFileJob = receiveFile()
        }
        if (!debugStarted && buildDebug()) {
            debugStarted = true
        }
    }

    /**
     * Items already in a finished state are left untouched. fileSendMap is checked first, so an id
     * present in both maps is cancelled only on the send side. An unknown id does nothing. Passing
     * isSend = false marks the item cancelled without sending MSG_CANCEL_FILE.
     */
    fun cancelFile(fileId: Long, isSend: Boolean = true) {
        if (fileSendMap[fileId]?.isFinishStatus() == true || fileReceiveMap[fileId]?.isFinishStatus() == true) {
            logV("cancelFile is Finish")
            return
        }
        val transferData = fileSendMap[fileId]
        if (transferData != null) {
            addCancel(fileSendMap, transferData)
            if (isSend)
                sendMsg(MSG_CANCEL_FILE, fileId.toString())
        } else {
            val transferData2 = fileReceiveMap[fileId]
            if (transferData2 != null) {
                addCancel(fileReceiveMap, transferData2)
                if (isSend)
                    sendMsg(MSG_CANCEL_FILE, fileId.toString())
            }
        }
    }

    /**
     * Marks data cancelled, then for a FolderInfo recurses into every entry of the nested tempSend
     * maps and every childFolderSend entry, so files in sub-folders at any depth are cancelled
     * too. The map argument is only passed down the recursion and named in the debug log.
     */
    fun addCancel(map: ConcurrentHashMap<Long, TransferData>, data: TransferData) {
        if (buildDebug()) {
            logV("addCancel ${if (map == fileReceiveMap) "fileReceiveMap" else "fileSendMap"} hash = ${data.hashCode4Default}, ${data.displayName}, hashS = ${data.transferDataToString}")
        }
        data.setCancel()
        // 文件夹需要递归取消其中所有的子项
        if (data is FolderInfo) {
            data.tempSend.values.forEach {
                it.values.forEach { child ->
                    addCancel(map, child)
                }
            }
            data.childFolderSend.values.forEach {
                addCancel(map, it)
            }
        }
    }

    /**
     * Resets each item's status, then swaps in the instance already tracked in fileSendMap for any
     * item with the same hashCode4Default. Later status changes then land on the tracked object. A
     * swapped item is appended, so it moves to the end of the list.
     */
    open fun sendMsgList(list: MutableList<TransferData>) {
        val verifyMap = HashMap<Long, TransferData>()
        list.forEach {
            it.initStatus()
            verifyMap[it.hashCode4Default] = it
        }
        verifyMap.keys.forEach {
            val d = fileSendMap[it]
            if (d != null) { //更改list中的对象
                list.remove(verifyMap[it]!!)
                list.add(d)
            }
        }
    }

    fun filterMsgList(data: TransferData) {}

    /**
     * Cancels each job and clears its handle, so a later start launches fresh jobs.
     */
    open fun stop() {
        synchronized(this) {
            receiveMsgJob?.cancel()
            receiveMsgJob = null
            createSendLJob?.cancel()
            createSendLJob = null
            sendFileJob?.cancel()
            sendFileJob = null
            receiveFileJob?.cancel()
            receiveFileJob = null
        }
    }

    /**
     * Sends MSG_DISCONNECT twice with a short pause between them. It deletes each receive entry's
     * thumbnail, and for items still arriving it removes the partial media from MediaStore and
     * clears fileUri. Every receive entry, finished or not, is then marked as a receive error. The
     * jobs keep running for one second after the second message before stop cancels them.
     */
    suspend fun destroy(application: Application) {
        sendMsg(MSG_DISCONNECT, "MSG_DISCONNECT")
        fileReceiveMap.values.forEach {
            it.deleteThumbnail()
            if (it.isInTransitReceive()) {
                MediaStoreHelper.deleteMedia(application, it)
                it.fileUri = null
            }
            it.setErrorReceive()
        }
        delay(10)
        sendMsg(MSG_DISCONNECT, "MSG_DISCONNECT")
        delay(1000)
        stop()
    }

    private var debugStarted = false

    companion object {
        const val FILE_BA_SIZE = 1024

        /** The largest info block a peer may announce; a larger size is refused before any buffer is made. */
        const val MAX_INFO_SIZE = 32 * 1024 * 1024

        const val BT_CLIENT_START_CONNECT_TYPE = 7
        const val BT_SERVER_SEND_INFO_TYPE = 6
        const val CONNECT_IP_INFO_ = 5

        /** [CONNECT_IP_INFO_]确认连接*/
        const val SURE_CONNECT = 4

        /** 做服务方发送 */
        const val USER_SERVER_SEND_TYPE = 2
        /** 做客户端发送 */
        const val USER_CLIENT_SEND_TYPE = 3

        const val SCAN_INIT_TYPE = 0

        const val MSG_KEEP_ALIVE = 1
        const val MSG_SEND_R_ERROR = 48
        const val MSG_DISCONNECT = 16

        const val MSG_LIST_FILE = 17
        const val MSG_LIST_RECEIVE_FILE = 18
        const val MSG_NEXT_FILE = 19
        const val MSG_BITMAP = 20
        //发送取消文件
        const val MSG_CANCEL_FILE = 32
        const val MSG_RE4CANCEL_SEND_FILE = 33
        const val MSG_RE4CANCEL_RECEIVE_FILE = 34
        /** 发送等待校验队列*/
        const val MSG_SEND_WAIT_QUEUE = 64
        const val MSG_SEND_WAIT_QUEUE_NEXT = 65
        const val MSG_SEND_WAIT_QUEUE_EMPTY = 66
        /** 发送重发队列*/
        const val MSG_SEND_CANCEL_QUEUE = 67
        const val MSG_SEND_CANCEL_QUEUE_NEXT = 68
        const val MSG_SEND_CANCEL_QUEUE_EMPTY = 69
        /** 发送错误队列*/
        const val MSG_SEND_ERROR_QUEUE = 70
        const val MSG_SEND_ERROR_QUEUE_NEXT = 71
        const val MSG_SEND_ERROR_QUEUE_EMPTY = 72

        const val MSG_FINISH_ = 80
        const val MSG_FINISH_VERIFY = 81
        const val MSG_RECEIVE_ERROR_FILE = 49
        const val MSG_RE4ERROR_RECEIVE_FILE = 50
        const val MSG_RESEND_FILE = 51

        /**
         * These byte-array forms are created once, by the toByteArray helper, when the companion
         * is initialised.
         */
        val MSG_SEND_WAIT_QUEUE_ARRAY = MSG_SEND_WAIT_QUEUE.toByteArray()
        val MSG_SEND_WAIT_QUEUE_NEXT_ARRAY = MSG_SEND_WAIT_QUEUE_NEXT.toByteArray()
        val MSG_SEND_WAIT_QUEUE_EMPTY_ARRAY = MSG_SEND_WAIT_QUEUE_EMPTY.toByteArray()

        /** 验证的文件开始, 文件传输, 文件取消, 文件完成, 文件发送错误*/
        const val FILE_START_ = -81
        const val FILE_TRANSFER_ = -82
        const val FILE_CANCEL_T_ = -83
        const val FILE_FINISH_T_ = -84
        val FILE_START_ARRAY = FILE_START_.toByteArray()
        val FILE_TRANSFER_ARRAY = FILE_TRANSFER_.toByteArray()
        val FILE_CANCEL_ARRAY = FILE_CANCEL_T_.toByteArray()
        val FILE_FINISH_ARRAY = FILE_FINISH_T_.toByteArray()
        /**
         * FILE_ERROR_T_ is declared further down, but as a const val it is a compile-time
         * constant. This line therefore gets -85, not a default of 0.
         */
        val FILE_ERROR_ARRAY = FILE_ERROR_T_.toByteArray()
        /** 联系人 信号*/
        const val SIGN_CONTACT_START = -117
        const val SIGN_CONTACT_START_IMAGE = -113
        const val SIGN_CONTACT_START_RINGTONE = -115
        const val SIGN_CONTACT_END = -118
        const val SIGN_CONTACT_END_RINGTONE = -116
        const val SIGN_CONTACT_END_IMAGE = -114

        /**
         * Every end signal is one below its start. For example, SIGN_CONTACT_START -117 gives -118
         * (SIGN_CONTACT_END), and SIGN_FOLDER_START_DIR -97 gives -98.
         */
        fun getSignEnd(sign: Int): Int {
            return sign - 1
        }

        /** 验证是否有对应的信号关系*/
        fun isCorrespond(start: Int, end: Int): Boolean {
            // Uses the same one-below rule, so argument order matters: (-101, -102) is true but
            // (-102, -101) is false.
            return start - 1 == end
        }

        const val SIGN_FOLDER_START_DIR = -97
        const val SIGN_FOLDER_START_VIDEO = -99
        const val SIGN_FOLDER_START_IMAGE = -101
        const val SIGN_FOLDER_START_AUDIO = -103
        const val SIGN_FOLDER_START_APK = -105
        const val SIGN_FOLDER_START_DOC = -107

        /**
         * Accepts the five typed folder starts but not SIGN_FOLDER_START_DIR, which only
         * isStart4Folder accepts. Contact signals match neither check.
         */
        fun isStart4File(flag: Int): Boolean {
            return when (flag) {
                SIGN_FOLDER_START_DOC, SIGN_FOLDER_START_VIDEO, SIGN_FOLDER_START_IMAGE, SIGN_FOLDER_START_AUDIO, SIGN_FOLDER_START_APK -> true
                else -> false
            }
        }

        fun isStart4Folder(flag: Int): Boolean {
            return when (flag) {
                SIGN_FOLDER_START_DIR -> true
                else -> false
            }
        }

        const val SIGN_FOLDER_END_VIDEO = -100
        const val SIGN_FOLDER_END_IMAGE = -102
        const val SIGN_FOLDER_END_AUDIO = -104
        const val SIGN_FOLDER_END_APK = -106
        const val SIGN_FOLDER_END_DOC = -108
        /** 文件夹 信号 */
        const val SIGN_FOLDER_END_DIR = -98

        /**
         * Mirrors isStart4File for the end codes: the five typed ends match here, while
         * SIGN_FOLDER_END_DIR matches only isEnd4Folder.
         */
        fun isEnd4File(flag: Int): Boolean {
            return when (flag) {
                SIGN_FOLDER_END_VIDEO, SIGN_FOLDER_END_IMAGE, SIGN_FOLDER_END_AUDIO, SIGN_FOLDER_END_APK, SIGN_FOLDER_END_DOC -> true
                else -> false
            }
        }

        fun isEnd4Folder(flag: Int): Boolean {
            return when (flag) {
                SIGN_FOLDER_END_DIR -> true
                else -> false
            }
        }

        const val FILE_ERROR_T_ = -85

        /** 文件传输时，数据错误时的自定义Code*/
        fun isFileError(flag: Int): Boolean {
            // True only when flag equals FILE_ERROR_T_ (-85); for example, flag
            // = -85 gives true.
            return flag == FILE_ERROR_T_
        }

        /** 临时的byte[] 用于获取size */
        val temp8 get() = ByteArray(8)
        /**
         * temp8 and temp4 are custom getters, so every read returns a new zero-filled array of 8
         * or 4 bytes rather than one shared buffer.
         */
        val temp4 get() = ByteArray(4)
    }

}
