package com.quavitia.tools.file.share.core.transfer

import java.io.OutputStream
import java.net.Socket

/**
 * Only msg supplies streams. The file socket is taken in but not kept.
 */
class IOTransfer1(val msg: Socket, file: Socket) : Transfer1() {

    override fun getMsgReceive(): Any {
        return msg.getInputStream()
    }
    override fun getMsgSend(): OutputStream {
        return msg.getOutputStream()
    }
}
