/*
 * Action message with code 33 and an optional dataHashCode; receive and send just delegate to
 * ActionMsg.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class Re4CancelSendMsg(var dataHashCode: Long? = null) : ActionMsg(33) {

    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
