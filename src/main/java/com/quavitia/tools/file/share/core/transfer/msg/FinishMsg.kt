/*
 * Type-80 action message whose send only adds the base logging.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class FinishMsg : ActionMsg(80) {
    override fun send() {
        super.send()
    }
}
