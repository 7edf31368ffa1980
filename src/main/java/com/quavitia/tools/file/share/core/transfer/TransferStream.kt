/*
 * Base for senders that write the file described by their TransferData to a given output stream.
 */
package com.quavitia.tools.file.share.core.transfer

import com.quavitia.tools.file.share.data.TransferData

import java.io.IOException
import java.io.OutputStream

/**
 * 文件 发送
 */
abstract class TransferStream(val data: TransferData) {

    /**
     * Implementations report write failures as IOException.
     */
    @Throws(IOException::class)
    abstract fun sendFile(stream: OutputStream)

}
