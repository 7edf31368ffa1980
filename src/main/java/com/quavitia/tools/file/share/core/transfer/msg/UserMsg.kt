/*
 * Action message with code 2 and an optional User; its receive and send only call the ActionMsg
 * versions.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import com.quavitia.tools.file.share.data.User

class UserMsg(
    var user: User? = null,
) : ActionMsg(2) {

    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
