/*
 * Keeps two thread-safe maps of pending file-send records, each nested two Long keys deep. The
 * getters hand out the same map instances, so every caller reads and changes shared state.
 */
package com.quavitia.tools.file.share.core.transfer

import com.quavitia.tools.file.share.data.TransferData
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class TestMsgSendIOTransfer(private val ioTransfer:IOTransfer1):TestTransfer<String>() {
    /**
     * 处于待验证状态的文件发送
     */
    private val fileSendWaitVerify = ConcurrentHashMap<Long, ConcurrentHashMap<Long, TransferData>>()

    /**
     * 处于待发送状态的文件发送
     */
    private val fileSendWait = ConcurrentHashMap<Long, ConcurrentHashMap<Long, TransferData>>()

    /**
     * Returns the live map itself, not a copy, so callers' changes are visible here.
     */
    fun getFileSendWait():ConcurrentHashMap<Long, ConcurrentHashMap<Long, TransferData>>{
        return fileSendWait
    }

    fun getFileSendWaitVerify():ConcurrentHashMap<Long, ConcurrentHashMap<Long, TransferData>>{
        return fileSendWaitVerify
    }

    @Throws(IOException::class)
    fun ta(){
        ioTransfer.msgSend
    }
}
