/*
 * Type-18 action message holding a file list's sign, which defaults to 0.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class FileListVerifyMsg(var fileListSign: Long = 0) :
    ActionMsg(18) {
    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
