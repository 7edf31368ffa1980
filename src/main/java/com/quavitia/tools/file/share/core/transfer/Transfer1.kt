/*
 * Base for transfers whose message getters may throw IOException when read.
 */
package com.quavitia.tools.file.share.core.transfer

import java.io.IOException

abstract class Transfer1 {
    @get:Throws(IOException::class)
    abstract val msgSend:Any

    @get:Throws(IOException::class)
    abstract val msgReceive:Any
}
