/*
 * Action messages take their sign from one shared counter starting at 1000007, so each new
 * instance gets the next value.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import java.util.concurrent.atomic.AtomicLong

open class ActionMsg(@MsgPost type: Int) :
    MsgData(signCounter.andIncrement, type) {
    companion object {
        private val signCounter = AtomicLong(1000007)
        val atomicLong: AtomicLong
            get() = signCounter
    }

}
