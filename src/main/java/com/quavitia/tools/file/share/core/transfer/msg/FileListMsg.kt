/*
 * Type-17 message carrying a list of TransferData and an optional lookup callback. Its sign comes
 * from a counter seeded with the current milliseconds.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import com.quavitia.tools.file.share.data.TransferData

import java.util.concurrent.atomic.AtomicLong

import net.fenvaro.android.xmlparser.application.AbstractApplication

class FileListMsg(
    val fileList: List<TransferData> = ArrayList(),
    var call: ((Long, TransferData) -> TransferData?)? = null
) : MsgData(getIt(), 17) {
    var ctx = AbstractApplication.getApplication()

    companion object {
        private val signCounter = AtomicLong(System.currentTimeMillis())
        fun getIt(): Long = signCounter.getAndIncrement()
    }

    /**
     * Copies the sign at construction; reassigning this var later leaves sign unchanged.
     */
    var fileListSign = sign

    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }

    override fun release() {
        super.release()
        // Dropping the callback releases whatever objects it captured.
        call = null
    }

}
