/*
 * Message with fixed sign 1 and type 1. release clears its streams, then hands the instance back
 * to the companion MsgPool through putIt.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class KeepMsg : MsgData(1, 1) {
    companion object : MsgPool<KeepMsg>() {
        private const val tag = "keep"
    }

    override fun receive() {
        super.receive()
    }

    override fun release() {
        super.release()
        putIt(this)
    }

    override fun send() {
        super.send()
    }

}
