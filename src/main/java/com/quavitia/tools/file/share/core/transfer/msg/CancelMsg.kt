/*
 * Type-32 cancel message, optionally naming the affected transfer by its data hash code.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class CancelMsg(var dataHashCode: Long? = null) : ActionMsg(32) {
    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
