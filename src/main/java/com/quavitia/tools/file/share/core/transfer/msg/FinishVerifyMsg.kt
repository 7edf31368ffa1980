/*
 * Type-81 action message; send only does the base logging.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class FinishVerifyMsg : ActionMsg(81) {
    override fun send() {
        super.send()
    }

}
