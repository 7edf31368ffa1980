/*
 * Audio transfer that writes to the output stream while its audio info stays in send-wait status.
 */
package com.quavitia.tools.file.share.core.transfer

import com.quavitia.tools.file.share.data.AudioInfo
import java.io.IOException
import java.io.OutputStream

class TransferAudio(data:AudioInfo):TransferStream(data) {
    @Throws(IOException::class)
    override fun sendFile(outputStream: OutputStream) {
        // Status is rechecked before each write of byte value 1.
        while (data.isSendWaitStatus()){
            outputStream.write(1)
        }
    }

}
