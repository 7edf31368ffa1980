/*
 * Moves files and control messages between two peers over two stream pairs, one for messages and
 * one for file data, which subclasses provide. A list is first announced on the message stream and
 * acknowledged by the receiver. Its hashes are then queued, and the file stream carries each file
 * in a block framed by MSG_SEND_WAIT_QUEUE, per-file NEXT markers and hashes, and
 * MSG_SEND_WAIT_QUEUE_EMPTY. Two message protocols sit side by side: raw framed integers
 * (createSendL, receiveMsg, sendMsgList) and typed MsgData objects handled by MsgManager
 * (createSendL2, receiveMsg2, sendMsgList2). All loops run on Dispatchers.IO and share hash-keyed
 * maps, queues and LiveData, so per-file state is looked up by hash and never passed between them
 * directly.
 */
package com.quavitia.tools.file.share.core.transfer

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.quavitia.tools.file.share.core.cmd.CommandDataHelper
import com.quavitia.tools.file.share.core.transfer.msg.BitmapMsg
import com.quavitia.tools.file.share.core.transfer.msg.Error4ReceiveMsg
import com.quavitia.tools.file.share.core.transfer.msg.FileListMsg
import com.quavitia.tools.file.share.core.transfer.msg.FileListVerifyMsg
import com.quavitia.tools.file.share.core.transfer.msg.FinishMsg
import com.quavitia.tools.file.share.core.transfer.msg.FinishVerifyMsg
import com.quavitia.tools.file.share.core.transfer.msg.MsgData
import com.quavitia.tools.file.share.core.transfer.msg.MsgManager
import com.quavitia.tools.file.share.core.transfer.msg.UserMsg
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.room.FolderHelper
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.helper.ThumbnailHelper
import com.quavitia.tools.file.share.helper.getApp
import com.quavitia.tools.file.share.helper.getStorageFree
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.helper.toLong
import com.quavitia.tools.file.share.util.log.logV
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 *
 *  1，流协议的建立，包括接收，发送文件流，接收，发送消息流
 *  2，流的内容的处理，包括发送接收消息流的处理，接收，发送文件流的处理
 *
 * 接收方在文件列表存储之后，就往消息流中写入文件列表接收成功标记，这时候发送方就往文件流中输出 MSG_SEND_WAIT_QUEUE，
 * 每个文件前输出 MSG_SEND_WAIT_QUEUE_NEXT 和文件 hash，发送完之后输出结束标志 MSG_SEND_WAIT_QUEUE_EMPTY。
 *
 * */
abstract class IoTransfer(ctx: Application) : TransferInterface(ctx) {
    /**
     * Any of these returning null is treated as a disconnect; the loops call them again on each
     * pass instead of keeping a stream.
     */
    abstract fun getMsgInputStream(): InputStream?
    abstract fun getMsgOutputStream(): OutputStream?
    abstract fun getFileInputStream(): InputStream?
    abstract fun getFileOutputStream(): OutputStream?

    private val pendingFileLists = ConcurrentHashMap<Long, MutableList<TransferData>>()
    /**
     * Outgoing raw messages as (code, payload) pairs; sendMsg only enqueues them, and createSendL
     * drains them before any list waiting in pendingFileLists, whose keys are the unique
     * millisecond values made in sendMsgList.
     */
    private val msgQueue = ConcurrentLinkedQueue<Pair<Int, String>>()
    /**
     * Runs the typed-message protocol; it is built in init with stream suppliers, so it always
     * asks the subclass for its current streams.
     */
    private val manager: MsgManager

    @Volatile
    private var thumbState: Int? = null

    /**
     * The last lambda dispatches each decoded message: it updates the shared maps, queues and
     * LiveData, and some branches reply through msgManager.addMsg.
     */
    init {
        manager = MsgManager(viewModelScope,{
            getMsgOutputStream()
        },{
            getMsgInputStream()
        },{msg,msgManager->
            when (msg) {
                is FileListMsg -> {
                    // An entry whose hash is already in fileReceiveMap reuses that record and
                    // resets it to wait-receive, so a file listed twice keeps one record;
                    // otherwise the new entry is stored. Only non-folder entries still waiting are
                    // added to the receive progress.
                    val list = msg.fileList
                    val setList = list.map {
                        val hashCode = it.hash
                        (fileReceiveMap[hashCode]?.apply {
                            setWaitReceive()
                        }?:kotlin.run {
                            fileReceiveMap.put(hashCode,it)
                            it
                        }).apply {
                            if (!originFolder() && isReceiveWaitStatus()) {
                                this@IoTransfer.progress.addReceive(this)
                            }
                        }
                    }
                    // First value 0 marks a received list; 1 marks a list being sent, as at the
                    // verify branch and in sendMsgList.
                    fileRList.postValue(Pair(0,setList))
                }

                is FileListVerifyMsg -> {
                    // The sign is the fileListSign that sendMsgList2 stored in
                    // fileSendWaitVerify2, echoed back once the peer has stored the list.
                    val sign = msg.fileListSign
                    val list = fileSendWaitVerify2[sign]
                    if (list != null) {
                        // Thumbnail messages for the confirmed list are queued on the message
                        // channel first, then every hash goes into fileSendQueue, which the
                        // sendFile loop drains onto the file stream.
                        BitmapMsg.getBitmapMsgList(list).forEach {
                            msgManager.addMsg(it)
                        }
                        fileRList.postValue(Pair(1,list))
                        list.forEach {
                            fileSendQueue.offer(it.hash)
                        }
                    } else {
                        // A sign with no stored list is only logged, and nothing is queued for
                        // sending.
                        logV("() FileListVerifyMsg list =null. $sign ${fileSendWaitVerify2.size}")
                    }
                }

                is FinishMsg -> {
                    // A finish request is answered with FinishVerifyMsg only while nothing is left
                    // to send; otherwise it is dropped without a reply.
                    if (fileSendQueue.isEmpty()){
                        msgManager.addMsg(FinishVerifyMsg())
                        finishTransfer.postValue(1)
                    }
                }

                is FinishVerifyMsg -> {
                    // The confirming side also reports the end only when its own send queue is
                    // empty.
                    if (fileSendQueue.isEmpty()){
                        finishTransfer.postValue(1)
                    }
                }

                is UserMsg -> {
                    targetUserLiveData.postValue(msg.user)
                }

                is BitmapMsg -> {
                    // Messages without a path, or for a hash not in fileReceiveMap, are ignored;
                    // return@MsgManager leaves only this handler lambda.
                    val path = msg.bitmapPath ?: return@MsgManager
                    var c = fileReceiveMap[msg.dataHashCode] ?: return@MsgManager
                    // If the file has already finished, the thumbnail file is deleted; otherwise
                    // its path is attached to the receive record.
                    if (c.isFinishStatus()){
                        ThumbnailHelper.delete(path)
                        thumbState =1
                    }else{
                        c.thumbnail = path
                    }

                }

                is Error4ReceiveMsg ->{
                    // The peer reports that it could not receive this hash, so the matching send
                    // record, if any, is marked as failed.
                    val hash = msg.dataHashCode?:return@MsgManager
                    val c = fileSendMap[hash]
                    c?.setErrorSend()
                }
                else->{}
            }
        })
    }

    /**
     * 处理文件发送等待队列，开始接收文件
     */
    private fun deal4ReceiveWait(ips: InputStream) {
        // Reads the body of one MSG_SEND_WAIT_QUEUE block: repeated [4-byte NEXT marker][8-byte
        // hash][file data] until any other 4-byte sign. That closing sign, normally
        // MSG_SEND_WAIT_QUEUE_EMPTY, is consumed here and never reaches receiveFile.
        logV("receiveFile deal4ReceiveWait start")
        var sign = toInt(ips.readByteArray(temp4))
        while (sign == MSG_SEND_WAIT_QUEUE_NEXT) {
            val fileHash = toLong(ips.readByteArray(temp8))
            logV("receiveFile fileHash=$fileHash, temp.size = ${fileReceiveMap.size}")
            // For an unknown hash the peer is told through MSG_RECEIVE_ERROR_FILE, and the entry's
            // bytes go to TransferData.skipTransferData so that the next read falls on a marker.
            val c = fileReceiveMap[fileHash]
            if (c == null) {
                // 接收端出错或者缓存文件不存在
                logV("receiveFile data  = null")
                sendMsg(MSG_RECEIVE_ERROR_FILE, fileHash.toString())
                TransferData.skipTransferData(ips)
            } else {
                dealReceiveFile(fileHash, ips, c)
            }
            sign = toInt(ips.readByteArray(temp4))
        }
        // Completion is checked again once the whole block has been read.
        isTransferFinish()
    }

    /**
     * 处理文件发送等待队列
     */
    private fun deal4SendWait(ops: OutputStream) {
        // Entries that are polled but missing or not sendable are dropped and write no bytes, so
        // the receiver only sees markers for files that really follow.
        while (!fileSendQueue.isEmpty()) {
            val hash = fileSendQueue.poll()
            if (hash != null) {
                val c = fileSendMap[hash]
                if (c != null) {
                    if (c.isCouldSend()) {
                        ops.write(MSG_SEND_WAIT_QUEUE_NEXT_ARRAY)
                        // The 8-byte hash must match the receiver's read of temp8 into toLong in
                        // deal4ReceiveWait.
                        ops.write(hash.toByteArray())
                        logV("deal4SendWait data hash = $hash, data = ${c.transferDataToString}")
                        dealSendFile(hash, c, ops)
                    } else {
                        logV("deal4SendWait status = ${c.status} data hash = $hash, data = ${c.transferDataToString}")
                    }
                }
            }
        }
    }

    /**
     * 处理接收文件
     */
    private fun dealReceiveFile(hash:Long,ips:InputStream,data:TransferData) {
        // The record is marked in transit before the stream is handed to receiveFile, which
        // reports progress and then a final key that the when below maps to finish, error or
        // cancel.
        data.setInTransit()
        logV("receiveFile data ${data.displayName} ${data::class.java.simpleName}")
        // The first callback reports a receive error to the peer with the length as payload, using
        // the same message code as an unknown hash.
        data.receiveFile(getApp(), ips, { length ->
            sendMsg(MSG_RECEIVE_ERROR_FILE, length.toString())
        }, { progress1, all ->
            progress.changeReceive(progress1,all)
            progressLiveData.postValue(Pair(data,progress))
        }, { key, p, tData ->
            when (key) {
                // On finish the thumbnail is removed and the record is saved through dataHelper
                // before completion is checked.
                FILE_FINISH_T_ -> {
                    tData.setFinishReceive()
                    progressLiveData.postValue(Pair(tData,progress))
                    tData.deleteThumbnail()
                    dataHelper.insertTransferData(tData)
                    logV("receiveFile FILE_FINISH_T_ hash = $hash, info = ${data.transferDataToString}")
                    isTransferFinish()
                }
                // On error the record leaves the receive progress and listeners get it through
                // errorLiveData; any media already created for it is removed.
                FILE_ERROR_T_ -> {
                    tData.setErrorReceive()
                    isTransferFinish()
                    progress.removeReceive(tData)
                    errorLiveData.postValue(tData)
                    // Without a file of its own yet, path is still the sender's.
                    if (tData.fileUri != null) MediaStoreHelper.deleteMedia(getApp(), tData)
                    logV("receiveFile FILE_ERROR_T_ hash = $hash, info = ${data.transferDataToString}")
                }
                // On cancel the record leaves progress and goes to addCancel with fileReceiveMap;
                // no completion check is made in this branch.
                FILE_CANCEL_T_ -> {
                    progress.removeReceive(tData)
                    tData.setCancelReceive()
                    addCancel(fileReceiveMap, tData)
                    cancelLiveData.postValue(tData)
                    logV("receiveFile FILE_CANCEL_T_ hash = $hash, info = ${data.transferDataToString}")
                }
            }
        })
        isTransferFinish()
    }

    /**
     * 处理发送文件
     */
    private fun dealSendFile(hash:Long,data:TransferData,ops: OutputStream){
        // Mirrors dealReceiveFile on the sending side: progress goes to progress.changeSend, and
        // the final key sets the send status.
        data.setInTransit()
        data.sendFile(getApp(), ops, { p, all ->
            progress.changeSend(p,all)
            progressLiveData.postValue(Pair(data,progress))
        }, { key, _, tData ->
            when (key) {
                FILE_ERROR_T_ -> {
                    logV("dealSendFile error hash = $hash, info = ${data.transferDataToString}")
                    progress.removeSend(tData)
                    tData.setErrorSend()
                    errorLiveData.postValue(tData)
                }
                FILE_FINISH_T_ -> {
                    logV("dealSendFile finish hash = $hash, info = ${data.transferDataToString}")
                    tData.setFinishSend()
                    progressLiveData.postValue(Pair(tData,progress))
                    if (!tData.originFolder()) {
                        tData.origin
                    }
                    // Only finished sends are saved through dataHelper; error and cancel just
                    // update progress and LiveData.
                    dataHelper.insertTransferData(tData)
                }
                FILE_CANCEL_T_ -> {
                    logV("dealSendFile cancel hash = $hash, info = ${data.transferDataToString}")
                    progress.removeSend(tData)
                    tData.setCancelSend()
                    cancelLiveData.postValue(tData)
                }
                else ->{}
            }
        })

    }
    /**
     * The hash travels as decimal text: a 4-byte length, then that many bytes. For example, length
     * 5 and bytes "12345" give 12345L. Text that is not a number makes toLong throw
     * NumberFormatException.
     */
    private fun readFileHash(ips:InputStream):Long{
        val length = toInt(ips.readByteArray(temp4))
        logV("@@@ getHash length $length")
        val hash = String(readBytes(ips, length))
        logV("@@@ getHash str $hash")
        return hash.toLong()
    }

    /**
     * Loops because read may return fewer bytes than asked. The buffer is capped at 8192, so a
     * large length does not allocate up front: 20000 is read in parts of up to 8192, 8192 and
     * 3616. Length 0 returns an empty array, a negative length throws IOException, and end of
     * stream before the length is reached throws EOFException.
     */
    private fun readBytes(ips: InputStream, length: Int): ByteArray {
        if (length < 0) throw IOException("invalid length $length")
        val out = ByteArrayOutputStream(minOf(length, 8192))
        val buf = ByteArray(minOf(length, 8192))
        var remaining = length
        while (remaining > 0) {
            val n = ips.read(buf, 0, minOf(remaining, buf.size))
            if (n < 0) throw EOFException()
            out.write(buf, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }
    /**
     * 发送：用户消息，文件列表
     * 消息队列循环
     * 1，每隔一段时间检查文件列表 队列，若有文件列表，序列化后写入发送流，
     * 将文件列表放入 文件列表 记事图
     * 2，每隔一段时间检查消息队列，有则序列化后，写入流
     */
    fun createSendL2() = manager.startSend()
    /**
     * Polls every 32 ms. When there is work it sends every queued message first, then pending
     * lists one at a time, and goes back to messages as soon as new ones arrive. An IOException
     * posts a disconnect and the loop keeps running.
     */
    override fun createSendL() = viewModelScope.launch(Dispatchers.IO) {
        logV("createSendL thread name = ${Thread.currentThread().name}")
        // Replaced with a new map for each list, because each map is stored as that list's entry
        // in fileSendWaitVerify.
        var sentFiles = ConcurrentHashMap<Long, TransferData>()
        while (isActive) {
            if (msgQueue.isEmpty() && pendingFileLists.isEmpty()) {
                delay(32)
                continue
            }
            try {
                logV("msgList ${msgQueue.size} , sFileL ${pendingFileLists.size}")
                send@ while (msgQueue.isNotEmpty() || pendingFileLists.isNotEmpty()) {
                    //消息发送
                    while (msgQueue.isNotEmpty()) {
                        // The stream is fetched for each message. If it is null, break@send ends
                        // the whole batch and the remaining items stay queued for the next pass.
                        val ops = getMsgOutputStream()
                        if (ops == null) {
                            disconnect.postValue(false)
                            logV("createSendL getMsgOutputStream == null disconnect ")
                            break@send
                        }
                        // poll can still return null if the queue was drained in the meantime;
                        // continue checks it again.
                        val item = msgQueue.poll()?:continue
                        logV("createSendL msg ${item.second}")
                        when(item.first){
                            // 用户信息
                            USER_SERVER_SEND_TYPE->{
                                // The payload string is ignored for this type; CommandDataHelper
                                // writes the user info itself.
                                CommandDataHelper.writeUserInfo4MacUSER(getApp(), ops)
                            }
                            else->{
                                // Frame: [4-byte code][4-byte length][payload bytes]. For example,
                                // sendMsg(MSG_LIST_RECEIVE_FILE, "12345") writes the code, 5 and
                                // "12345", which readFileHash reads back on the other side.
                                ops.write(item.first.toByteArray())
                                val bytes = item.second.toByteArray()
                                ops.write(bytes.size.toByteArray())
                                ops.write(bytes)
                                logV("@@@ createSendL 2 ${toInt(item.first.toByteArray())}" +
                                        " ${toInt(bytes.size.toByteArray())}" +
                                        " ${String(bytes)}")
                            }
                        }
                    }
                    while (pendingFileLists.isNotEmpty()) {
                        logV("发送文件列表 ${pendingFileLists.keys.first()}")
                        // Takes the first key still present; if that key's list is already gone,
                        // the inner loop tries the next key until one yields a list or the map is
                        // empty.
                        var key = pendingFileLists.keys.first() ?: break@send
                        var fileList = pendingFileLists.remove(key)
                        while (fileList == null && pendingFileLists.size > 0) {
                            pendingFileLists.remove(key)
                            key = pendingFileLists.keys.first() ?: break@send
                            fileList = pendingFileLists.remove(key)
                        }
                        if (fileList != null) {
                            logV("发送文件列表 ${fileList.size}")
                            sentFiles = ConcurrentHashMap()
                            val ops = getMsgOutputStream()
                            if (ops == null) {
                                disconnect.postValue(false)
                                logV("createSendL getMsgOutputStream == null disconnect")
                                break@send
                            }
                            // List frame: [MSG_LIST_FILE][8-byte key][4-byte count][each item from
                            // toTransfer], read in the same order by receiveMsg's MSG_LIST_FILE
                            // branch.
                            ops.write(MSG_LIST_FILE.toByteArray())
                            ops.write(key.toByteArray())
                            val size = fileList.size
                            ops.write(size.toByteArray())
                            for (sendData in fileList) {
                                val sendHash = sendData.hashCode4Default
                                logV("发送文件列表 文件：$sendHash ${sendData.displayName}, hashS = ${sendData.transferDataToString}")
                                // A folder is expanded into child records before the folder itself
                                // is written. The callback keeps an existing finished record and
                                // otherwise stores the new one, and join waits until fileSendMap
                                // holds all children.
                                if (sendData is FolderInfo) {
                                    val job = FolderHelper.createFolderFile(this,getApp(),sendData,onGetTransferData = { l, data ->
                                        val newData = fileSendMap[l]?.let{
                                            if (it.isSendFinishStatus()){
                                                it
                                            }else{
                                                fileSendMap[l] = data
                                                data
                                            }
                                        }?:kotlin.run {
                                            fileSendMap[l] = data
                                            data
                                        }
                                        newData
                                    })
                                    job.join()
                                }
                                // Only items whose toTransfer returned a positive value are
                                // registered. An existing finished record is kept as it is; any
                                // other existing record is replaced by the new object.
                                val re = sendData.toTransfer(ops,getApp())
                                if (re > 0L) {
                                    fileSendMap[sendHash]?.let{
                                        if (it.isSendFinishStatus()){
                                            sentFiles[sendHash] = it
                                        }else{
                                            fileSendMap[sendHash] = sendData
                                            sentFiles[sendHash] = sendData
                                        }
                                    }?: kotlin.run {
                                        fileSendMap[sendHash] = sendData
                                        sentFiles[sendHash] = sendData
                                    }
                                }
                            }
                            // Stored under the list key; when the peer acknowledges that key with
                            // MSG_LIST_RECEIVE_FILE, these records move into fileSendQueue.
                            fileSendWaitVerify[key] = sentFiles
                            logV("createSendL sendFile fileSendQueue ${fileSendQueue.isEmpty()}, fileSendMap size = ${fileSendMap.size} ")
                        }
                        // 有新消息时先发送消息
                        if (msgQueue.isNotEmpty()) break
                    }
                }
            } catch (e: IOException) {
                // The list being written was removed from pendingFileLists before writing, so an
                // IOException here does not put it back.
                disconnect.postValue(false)
                logV("createSendL $e disconnect")
                e.printStackTrace()
            }
        }
    }

    /**
     * 1，若有发送文件，将其输出到发送流
     * 2，没有发送文件，休眠32毫秒
     */
    override fun sendFile() = viewModelScope.launch(Dispatchers.IO) {
        // Each time the queue is non-empty, it becomes one block framed by MSG_SEND_WAIT_QUEUE and
        // MSG_SEND_WAIT_QUEUE_EMPTY. Hashes offered while the block is being written join it,
        // because deal4SendWait polls until the queue is empty.
        logV("sendFile thread name = ${Thread.currentThread().name}")
        while (isActive) {
            if (fileSendQueue.isEmpty()) {
                delay(32)
                continue
            }
            val ops = getFileOutputStream()
            // A null stream posts a disconnect, and the queue is checked again on the next
            // iteration.
            if (ops == null) {
                disconnect.postValue(false)
                logV("sendFile getFileOutputStream = null disconnect")
            } else {
                if (fileSendQueue.isNotEmpty()) {
                    try {
                        logV("sendFile by fileSendWaiting")
                        ops.write(MSG_SEND_WAIT_QUEUE_ARRAY)
                        deal4SendWait(ops)
                        ops.write(MSG_SEND_WAIT_QUEUE_EMPTY_ARRAY)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                isTransferFinish()
            }
        }
    }

    /**
     * 接收：用户消息，文件列表
     * 循环读取消息流，按消息标记处理
     */
    fun receiveMsg2() = manager.startReceive()
    /**
     * Each pass reads one 4-byte sign and dispatches on it; every branch must read exactly its own
     * payload so that the next read falls on a sign.
     */
    override fun receiveMsg() = viewModelScope.launch(Dispatchers.IO) {
        logV("receiveMsg thread name = ${Thread.currentThread().name}")
        while (isActive) {
            val ips = getMsgInputStream()
            if (ips == null) {
                logV("receiveMsg getMsgInputStream = null disconnect")
                disconnect.postValue(false)
                // With no stream, the loop waits 10 seconds before asking again.
                delay(10000)
            } else {
                var skipOnError = 0L
                var sign = 0
                try {
                    // A failed read becomes -1, which the -1 branch below handles as a one-second
                    // pause.
                    sign = try {
                        toInt(ips.readByteArray(temp4))
                    } catch (e: IOException) {
                        logV(e.message + "")
                        -1
                    }
                    logV("@@@ receiveMsg sign = $sign")
                    when (sign) {
                        -1 -> {
                            logV("@@@ receiveMsg -1")
                            getMsgInputStream()
                            delay(1000)
                        }
                        USER_SERVER_SEND_TYPE -> {
                            logV("@@@ receiveMsg USER_SERVER_SEND_TYPE")
                            targetUserLiveData.postValue(CommandDataHelper.receiveUserInfo4Mac(ips))
                        }
                        MSG_LIST_FILE -> {
                            logV("接收 文件列表")
                            // Reads the key, the count, then each item through
                            // TransferData.create. The call lambda returns the record to keep,
                            // reusing an existing record with the same hash and taking the new
                            // thumbnail path.
                            val time = toLong(ips.readByteArray(temp8))
                            logV("接收 time = $time")
                            val trL = mutableListOf<TransferData>()
                            val listSize = toInt(ips.readByteArray(temp4))
                            logV("接收 listSize = $listSize")
                            // A list with no items sends no acknowledgment, so the sender's entry
                            // in fileSendWaitVerify stays where it is.
                            if (listSize > 0) {
                                for (i in 0..listSize - 1) {
                                    logV("接收 i=$i listSize=$listSize")
                                    TransferData.create(getApp(), ips, call = {
                                        var tempSaved = it
                                        val c = tempSaved.hashCode4Default
                                        logV("接收 data hash = $c, name = ${tempSaved.displayName}, hashS = ${tempSaved.transferDataToString}")
                                        val localFull = "getStorageFree ${getStorageFree(getApp())}  ${getStorageFree(getApp()) > tempSaved.transferSize }"
                                        logV(localFull)
                                        val tempLocal = fileReceiveMap[c]
                                        if (tempLocal != null) {
                                            logV("this data exist other list $c, ${tempSaved.thumbnail}, tempLocal${tempLocal.thumbnail} ${tempLocal.thumbnail?.let { thumbStr -> File(thumbStr).exists() }}")
                                            tempLocal.setWaitReceive()
                                            tempLocal.thumbnail = tempSaved.thumbnail
                                            tempSaved = tempLocal
                                        }else{
                                            fileReceiveMap[c] = tempSaved
                                        }
                                        if (!tempSaved.originFolder()) {
                                            trL.add(tempSaved)
                                            if (tempSaved.isReceiveWaitStatus()) {
                                                progress.addReceive(tempSaved)
                                            }
                                        }
                                        tempSaved
                                    })
                                }
                                fileRList.postValue(Pair(0,trL))
                                // The acknowledgment carries the list key as decimal text, which
                                // the sender reads back with readFileHash.
                                sendMsg(MSG_LIST_RECEIVE_FILE, time.toString())
                            }
                            logV("@@@ receiveMsg MSG_LIST_FILE end")
                        }
                        MSG_LIST_RECEIVE_FILE -> {
                            logV("@@@ receiveMsg MSG_LIST_RECEIVE_FILE")
                            // The acknowledged list is removed from fileSendWaitVerify, so a
                            // repeated acknowledgment finds nothing. Each record is reset to
                            // wait-send and queued for the file stream.
                            val hash = readFileHash(ips)
                            fileSendWaitVerify.remove(hash)?.let {
                                it.values.forEach { t ->
                                    val c = t.hash
                                    (fileSendMap[c] ?: kotlin.run {
                                        fileSendMap[c] = t
                                        t
                                    }).apply {
                                        setWaitSend()
                                        fileSendQueue.offer(c)
                                        if (isSendWaitStatus()) {
                                            this@IoTransfer.progress.addSend(t)
                                        }
                                    }
                                }
                            }
                        }

                        MSG_FINISH_ -> {
                            fileSendQueue.isEmpty()
                        }

                        MSG_FINISH_VERIFY -> {
                            // 不做处理
                        }

                        MSG_RE4ERROR_RECEIVE_FILE -> {
                            logV("@@@ receiveMsg MSG_RE4ERROR_RECEIVE_FILE")
                        }
                        MSG_RECEIVE_ERROR_FILE -> {
                            logV("@@@ receiveMsg MSG_RECEIVE_ERROR_FILE")
                            // A hash that cannot be read falls back to 0L, which marks a record
                            // only if one is stored under 0.
                            val hash = try{
                                readFileHash(ips)
                            }catch (e:Exception){
                                logV("MSG_RECEIVE_ERROR_FILE error hash")
                                e.printStackTrace()
                                0L
                            }
                            fileSendMap[hash]?.setErrorSend()
                        }

                        MSG_CANCEL_FILE -> {
                            logV("@@@ receiveMsg MSG_CANCEL_FILE")
                            val hash = readFileHash(ips)
                            cancelFile(hash,false)
                            logV("MSG_CANCEL_FILE $hash")
                        }

                        MSG_RE4CANCEL_SEND_FILE -> {
                            logV("@@@ receiveMsg MSG_RE4CANCEL_SEND_FILE")
                            val hash =  readFileHash(ips)
                            // The peer asks to resend a cancelled file. An unfinished receive
                            // record is set to retransfer, any partial media is deleted, progress
                            // is reset, and the reply carries the hash, transferSize (0 here) and
                            // size.
                            fileReceiveMap[hash]?.apply {
                                if (!isReceiveFinishStatus()){
                                    setReTranReceive()
                                    this@IoTransfer.progress.addReceive(this)
                                    try{
                                        MediaStoreHelper.deleteMedia(getApp(), this)
                                    }catch (e:Exception){
                                        e.printStackTrace()
                                    }
                                    this.progress = 1
                                    transferSize = 0L
                                    val json = JSONObject()
                                    json.put("hashCode", hashCode4Default)
                                    json.put("transferSize", transferSize)
                                    json.put("size", size)
                                    sendMsg(MSG_RE4CANCEL_RECEIVE_FILE,json.toString())
                                }
                            }
                        }

                        MSG_RE4CANCEL_RECEIVE_FILE -> {
                            logV("@@@ receiveMsg MSG_RE4CANCEL_RECEIVE_FILE")

                            // The payload is read with the same length-prefixed framing that
                            // sendMsg uses.
                            val length = toInt(ips.readByteArray(temp4))
                            val jsonStr = String(readBytes(ips, length))
                            logV("@@@ receiveMsg MSG_RE4CANCEL_RECEIVE_FILE reSend：jsonStr = $jsonStr")
                            val json = JSONObject(jsonStr)
                            //处理断点续传
                            if (json.has("size")) {
                                // The size from the reply is added to the send total before the
                                // record is looked up.
                                progress.addSendSize(json.getLong("size"))
                            }
                            val hash = json.getLong("hashCode")
                            // An unfinished send record is set to retransfer and its hash is
                            // queued again, so the sendFile loop sends the file once more.
                            fileSendMap[hash]?.apply{
                                if (!isSendFinishStatus()){
                                    logV("@@@ receiveMsg MSG_RE4CANCEL_RECEIVE_FILE reSend：hash = $hash, $displayName, hashS = ${transferDataToString}")
                                    setReTranSend()
                                    val c = json.getLong("transferSize")
                                    transferSize = c
                                    this.progress = 1
                                    transferSize = 0L

                                    fileSendQueue.offer(hash)
                                }
                            }

                        }

                        MSG_DISCONNECT -> {
                            logV("@@@ receiveMsg MSG_DISCONNECT disconnect")
                            disconnect.postValue(false)
                        }
                        else -> {
                            // For an unknown sign the loop posts a disconnect, skips 4 bytes to
                            // try to realign, and pauses for a second.
                            disconnect.postValue(false)
                            val skip = ips.skip(4)
                            delay(1000)
                            logV("@@@ receiveMsg 流出问题 $sign, skip = $skip disconnect")
                        }
                    }
                } catch (e: Exception) {
                    // After any exception 4 bytes are skipped to try to realign before the
                    // disconnect is posted.
                    try {
                        skipOnError = ips.skip(4)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                    logV("@@@ receiveMsg 流出问题 $sign ${e.message}， skipOnError = $skipOnError disconnect")
                    disconnect.postValue(false)
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Also requires both outgoing queues to be empty, so no end is reported while messages or
     * lists are still waiting to be written.
     */
    override fun isTransferFinish(flag: Boolean): Boolean {
        val re = msgQueue.isEmpty() && pendingFileLists.isEmpty() && super.isTransferFinish(flag)
        return re
    }

    /**
     * 处理文件流：
     * 1，发送文件等待队列MSG_SEND_WAIT_QUEUE
     * 2，读取失败(-1)时按断开处理
     */
    override fun receiveFile() = viewModelScope.launch(Dispatchers.IO) {
        // Reads block signs from the file stream. MSG_SEND_WAIT_QUEUE hands over to
        // deal4ReceiveWait, which consumes the block up to its terminator.
        logV("receiveFile thread name = ${Thread.currentThread().name}")
        while (isActive) {
            val ips = getFileInputStream()
            if (ips == null) {
                logV("receiveFile input = null disconnect")
                disconnect.postValue(false)
                continue
            }
            try {
                //关闭了文件输入流
                val sign = try {
                    // A failed read becomes -1, which posts disconnect(true), runs
                    // isTransferFinish(false) and pauses 500 ms.
                    toInt(ips.readByteArray(temp4))
                } catch (e: Exception) {
                    e.printStackTrace()
                    -1
                }
                logV("receiveFile sign = $sign")
                when (sign) {
                    -1 -> {
                        logV("receiveFile error 流出问题 -1")
                        disconnect.postValue(true)
                        isTransferFinish(false)
                        delay(500)
                    }
                    MSG_SEND_WAIT_QUEUE -> {
                        logV("receiveFile fileReceiveWaiting.size=${fileReceiveMap.size}")
                        deal4ReceiveWait(ips)
                    }
                    // This branch is reached only when an EMPTY sign arrives outside
                    // deal4ReceiveWait, since that method consumes the terminator itself.
                    MSG_SEND_WAIT_QUEUE_EMPTY -> {
                        isTransferFinish()
                    }
                    else -> {
                        logV("receiveFile error 流出问题 $sign")
                        delay(500)
                    }
                }
            } catch (e: Exception) {
                logV("${e.message}")
            }
        }
    }

    /**
     * Only enqueues; bytes reach the stream only while the createSendL loop is running.
     */
    override fun sendMsg(code: Int, msg: String) {
        val item = Pair(code, msg)
        msgQueue.offer(item)
    }

    /**
     * Each list gets a unique key from the current time in milliseconds, raised by one until it is
     * unused. Two lists in the same millisecond T get T and T+1. The key goes out with the list
     * and comes back in the acknowledgment.
     */
    override fun sendMsgList(list: MutableList<TransferData>){
        if (getMsgOutputStream() == null){
            disconnect.postValue(false)
            return
        }
        super.sendMsgList(list)
        var hash =System.currentTimeMillis()
        while (pendingFileLists.containsKey(hash)){
            hash++
        }
        logV("sendMsgList $hash ${list.size}")
        list.forEach {
            logV(it.displayName)
        }
        pendingFileLists[hash] = list
        // LiveData.setValue must run on the main thread, so sendMsgList has to be called from it.
        fileRList.setValue(Pair(1,list))
    }

    /**
     * Typed counterpart of sendMsgList: records and folders are registered on Dispatchers.IO, then
     * a FileListMsg is queued and its sign is stored in fileSendWaitVerify2 for the
     * FileListVerifyMsg handler.
     */
    fun sendMsgList2(list: MutableList<TransferData>){
        if (getMsgOutputStream() == null){
            disconnect.postValue(false)
            return
        }
        super.sendMsgList(list)
        viewModelScope.launch(Dispatchers.IO) {
            val nl = mutableListOf<TransferData>()
            list.forEach {
                val hashCode = it.hashCode4Default
                // If a record exists, the map gets the new object, but data stays the old record,
                // and that old record goes into nl. Folder expansion runs only when data equals
                // it, meaning no record existed before.
                val data = fileSendMap[hashCode]?.apply {
                    fileSendMap[hashCode] = it
                } ?: it
                if (data == it && it is FolderInfo){
                    val job = FolderHelper.createFolderFile(this,getApp(),it,onGetTransferData = { l, data ->
                        fileSendMap[l]?.let{
                            if (it.isSendFinishStatus()){
                                it
                            }else{
                                fileSendMap[l] = data
                                data
                            }
                        }?:kotlin.run {
                            fileSendMap[l] = data
                            data
                        }
                    })
                    job.join()

                }

                nl.add(data)
            }
            val msg = FileListMsg(nl)
            fileSendWaitVerify2[msg.fileListSign] = nl
            manager.addMsg(msg)
        }
    }
    override fun start() {
        super.start()
    }

    /**
     * Typed messages go to the manager's own queue, separate from msgQueue and createSendL.
     */
    override fun sendMsg(msg: MsgData) {
        manager.addMsg(msg)
    }
}
