/*
 * Keeps a queue of file hashes waiting to be sent and a map from hash to TransferStream, and
 * drains the queue over the message output of the wrapped IOTransfer1.
 */
package com.quavitia.tools.file.share.core.transfer

import com.quavitia.tools.file.share.data.TransferData
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque

class TestFileSendIOTransfer(private val ioTransfer: IOTransfer1) :
    TestTransfer<TransferStream>() {
    val fileWait = LinkedBlockingDeque<Long>() // 等待发送队列
    val fileSendList = ConcurrentHashMap<Long, TransferStream>()

    fun addFile(data: TransferData) {
        // The same hash may be queued more than once; only a hash with no stream yet is marked as
        // waiting.
        fileWait.addLast(data.hash)
        if (!fileSendList.containsKey(data.hash)) {
            data.setWaitSend()
        }
    }
    fun reCancel(data: TransferData) {
        // Put at the head, so it goes out before files queued earlier.
        fileWait.addFirst(data.hash)
        if (!fileSendList.containsKey(data.hash)) {
            data.setWaitSend()
        }
    }

    @Throws(IOException::class)
    fun sendQueuedFiles() {
        while (!fileWait.isEmpty()) {
            // Hashes with no mapped stream are dropped from the queue. Only streams whose data is
            // in its initial status are sent, and an IOException from sendFile ends the loop.
            val d = fileWait.pollFirst() ?: 0L
            val file = fileSendList.get(d) ?: continue
            if (file.data?.isInitStatus() == true) {
                file.sendFile(ioTransfer.msgSend)
            }
        }
    }

}
