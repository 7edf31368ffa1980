/*
 * Base message holding a sign, a type and the streams it writes to or reads from. Subclasses
 * override send, receive and release and call the base versions, which log or clear the streams.
 * setInput and setOut return the message so calls can be chained, and the companion orders
 * messages by sign.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import java.io.InputStream
import java.io.OutputStream

/**
 * 消息 基类
 */
open class MsgData(
    val sign: Long,
    @MsgPost
    var type: Int = 0,
    var out: OutputStream? = null,
    var input: InputStream? = null
) {
    companion object MyComparator : Comparator<MsgData> {
        override fun compare(o1: MsgData, o2: MsgData): Int {
            // Compares the values rather than subtracting them, so large signs cannot overflow the
            // Int result.
            return if (o1.sign == o2.sign) 0 else if (o1.sign > o2.sign) 1 else -1
        }
    }

    open fun waitIt() {
    }

    open fun send() {
        logIt(" $this send, sign =  $sign ,type = $type")
    }

    open fun receive() {
        logIt(" $this receive, sign =  $sign ,type = $type")
    }

    open fun release() {
        out = null
        input = null
    }

    fun setInput(input: InputStream): MsgData {
        this.input = input
        return this
    }

    fun setOut(out: OutputStream): MsgData {
        this.out = out
        return this
    }
}
