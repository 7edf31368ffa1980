/*
 * Type-49 action message that may carry the data hash code of the transfer it concerns.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class Error4ReceiveMsg(var dataHashCode: Long? = null) : ActionMsg(49) {
    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
