/*
 * Type-20 messages that each carry one TransferData. Their signs come from their own counter,
 * seeded at ten times the current milliseconds, so they do not share values with the ActionMsg
 * counter. getBitmapMsgList wraps each item of a collection in a fresh message, and releaseIt
 * returns a message to a pool capped at ten. The companion also holds sample byte arrays and a
 * JSON template.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.toByteArray

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope

import net.fenvaro.android.xmlparser.application.AbstractApplication

import org.json.JSONObject

class BitmapMsg(val scope: CoroutineScope? = null) : MsgData(getIt(), 20) {

    companion object {
        /**
         * For example, a clock value of 1,700 ms seeds the counter at 17,000; getIt returns the
         * current value and then increments it.
         */
        val max = AtomicLong(System.currentTimeMillis() * 10)
        fun getIt() = max.getAndIncrement()

        val tInt = 1.toByteArray()
        val tLong = 1L.toByteArray()

        val tJson = JSONObject().apply {
            put("mimeType", "*")
            put("hash", 1L)
        }

        /**
         * Built while the companion initialises, after max, so creating it already uses up one
         * sign.
         */
        val bitmapMsg4Receive = BitmapMsg().reset()

        val bitmapMsgPool = LinkedList<BitmapMsg>()

        /** Keeps at most 10 messages in the pool. */
        fun releaseIt(msg: BitmapMsg) {
            // When the pool is full, the message is dropped instead of added.
            if (bitmapMsgPool.size < 10) {
                bitmapMsgPool.add(msg)
            }
        }

        fun getBitmap(): BitmapMsg {
            return BitmapMsg()
        }

        fun getBitmapMsgList(dataList: Collection<TransferData>): List<BitmapMsg> {
            // Sized to the input count; an empty collection gives an empty list.
            val list = ArrayList<BitmapMsg>(dataList.size)

            dataList.forEach {
                val msg = BitmapMsg()
                msg.data = it
                list.add(msg)
            }
            return list
        }
    }

    var bitmapPath: String? = null
    var ctx = AbstractApplication.getApplication()
    val list: MutableMap<Long, TransferData> = LinkedHashMap()

    var data: TransferData? = null

    var dataHashCode: Long? = null

    override fun waitIt() {
    }

    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }

    override fun release() {

    }

    fun reset(): BitmapMsg {
        return this
    }
}
