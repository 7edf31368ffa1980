/*
 * Tracks the combined size and progress of sending and receiving and works out their speeds. The
 * add and remove calls change the expected total. changeSend and changeReceive add each chunk's
 * bytes and milliseconds. The getters merge both directions into a transferred count, a percentage
 * and speeds formatted by toSpeedMS.
 */
package com.quavitia.tools.file.share.core.transfer

import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.helper.toSpeedMS
import kotlin.math.max
import kotlin.math.min

class ProgressTransfer {
    companion object {
        const val P_TIME = 1500
    }
    /**
     * Expected bytes for both directions together; it can drop below the transferred sum if items
     * are removed after they have moved bytes.
     */
    private var totalSize: Long = 0
    private var sendTransferred: Long = 0
    private var sendTime: Long = 0
    private var averageSendSpeed: Double = 0.0
    private var nowSendSpeed: Double = 0.0

    private var receiveTransferred: Long = 0
    private var receiveTime: Long = 0
    private var averageReceiveSpeed: Double = 0.0
    private var nowReceiveSpeed: Double = 0.0

    /**
     * Speed of the faster direction, not the sum of both.
     */
    val averageSpeed get() = max(averageSendSpeed, averageReceiveSpeed).toSpeedMS()
    fun getSeed2() {
        val seed = averageSendSpeed.let {
            if (it == 0.0) {
                it.toSpeedMS()
                return
            }
            averageReceiveSpeed.let { seed2 ->
                if (seed2 == 0.0) {
                    seed2.toSpeedMS()
                    return
                }
                ((it / 2 + seed2 / 2).toSpeedMS())
            }
        }
    }
    fun addReceive(data: TransferData) {
        totalSize += data.size
    }

    fun removeReceive(data: TransferData) {
        totalSize -= data.size
    }

    fun addSend(data: TransferData) {
        totalSize += data.size
    }

    fun removeSend(data: TransferData) {
        totalSize -= data.size
    }

    fun addSendSize(size: Long) {
        totalSize += size
    }

    /**
     * Larger of the expected total and the bytes already moved, so progress never goes past 100
     * percent.
     */
    fun getMaxTransferSize(): Long {
        return if (sendTransferred + receiveTransferred > totalSize) {
            sendTransferred + receiveTransferred
        } else {
            totalSize
        }
    }
    fun getNeedTransferSize(): Long {
        // At least 1, so getPg never divides by zero when nothing is queued.
        return max(getMaxTransferSize(), 1L)
    }
    fun getNowTransferSize(): Long {
        return min((sendTransferred + receiveTransferred), getMaxTransferSize())
    }
    fun getNowSpeed() = max(nowSendSpeed, nowReceiveSpeed).toSpeedMS()
    /**
     * Bytes and time are always added, but the speeds change only when both are positive; a chunk
     * timed at 0 ms still counts toward the next average. Example: 500000 bytes in 250 ms gives a
     * current speed of 2000000 bytes per second.
     */
    fun changeReceive(elapsedMs: Long, size: Long) {
        receiveTransferred += size
        receiveTime += elapsedMs
        if (size > 0 && elapsedMs > 0) {
            averageReceiveSpeed = receiveTransferred / (receiveTime / 1000.0)
            nowReceiveSpeed = size / (elapsedMs / 1000.0)
            return
        }
    }

    /**
     * Same bookkeeping as changeReceive, for the sending side.
     */
    fun changeSend(elapsedMs: Long, size: Long) {
        sendTransferred += size
        sendTime += elapsedMs
        if (size > 0 && elapsedMs > 0) {
            averageSendSpeed = sendTransferred / (sendTime / 1000.0)
            nowSendSpeed = size / (elapsedMs / 1000.0)
            return
        }
    }

    fun getPg(): Int {
        val total = getNeedTransferSize().toDouble()
        val t = getNowTransferSize()
        // Floored at 2 percent: 300 of 1000 bytes gives 30, while 10 of 1000 gives 2 instead of 1.
        return max(2.0, t.toDouble() / total * 100).toInt()
    }
}
