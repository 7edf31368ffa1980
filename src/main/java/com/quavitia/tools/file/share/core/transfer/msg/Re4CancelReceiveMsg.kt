/*
 * A JSONObject-carrying action message built with code 34, the code MsgReader maps to this class;
 * receive and send just delegate to ActionMsg.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import org.json.JSONObject

class Re4CancelReceiveMsg(var json: JSONObject = JSONObject()) : ActionMsg(34) {

    override fun receive() {
        super.receive()
    }

    override fun send() {
        super.send()
    }
}
