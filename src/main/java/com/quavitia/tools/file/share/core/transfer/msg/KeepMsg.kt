package com.quavitia.tools.file.share.core.transfer.msg

class KeepMsg : MsgData(1, 1) {
    companion object : MsgPool<KeepMsg>() {
        private const val tag = "keep"
    }

    override fun receive() {
        super.receive()
    }

    override fun release() {
        // putIt releases the message again; only the first release, while a stream is still set,
        // returns it to the pool.
        val inUse = out != null || input != null
        super.release()
        if (inUse) putIt(this)
    }

    override fun send() {
        super.send()
    }

}
