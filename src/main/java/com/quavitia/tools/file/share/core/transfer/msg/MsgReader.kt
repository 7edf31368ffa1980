/*
 * Reads messages from the input in a loop on an IO coroutine. Each message starts with
 * TransferInterface.temp4 bytes, which toInt turns into a type code. The code selects a new
 * MsgData subclass; KeepMsg comes from its pool instead. That message then reads its own body from
 * the same stream through setInput(...).receive(), is handed to the callback and is released.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toInt
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MsgReader(
    private val input: () -> InputStream?,
    private val msg: (MsgData) -> Unit,
) {

    fun receive(scope: CoroutineScope): Job {
        return scope.launch(Dispatchers.IO) {
            while (isActive) {
                // A null stream skips the round at once, with no delay, and asks again.
                val stream = input() ?: continue
                // Only IOException is caught here, so any other exception from receive or the
                // callback ends the coroutine.
                try {
                    val readByteArray = stream.readByteArray(TransferInterface.temp4)
                    val type = readByteArray.toInt()
                    logIt("MsgReader receive type = $type")
                    // An unknown code throws IOException; after it is printed, the loop reads the
                    // following bytes as a new type code.
                    val data = when (type) {
                        2 -> UserMsg()
                        1 -> KeepMsg.getIt { KeepMsg() }
                        49 -> Error4ReceiveMsg()
                        32 -> CancelMsg()
                        33 -> Re4CancelSendMsg()
                        34 -> Re4CancelReceiveMsg()
                        17 -> FileListMsg()
                        18 -> FileListVerifyMsg()
                        16 -> DisconnectMsg()
                        80 -> FinishMsg()
                        81 -> FinishVerifyMsg()
                        else -> throw IOException("read type exception,Cannot match the corresponding MsgData")
                    }
                    logIt("MsgReader receive type = $data")
                    data.type = type
                    data.setInput(stream).receive()
                    msg(data)
                    // release comes right after the callback, so the callback must be done with
                    // data before it returns.
                    data.release()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
