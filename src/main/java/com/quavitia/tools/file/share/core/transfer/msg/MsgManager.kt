/*
 * Joins one connection's reading, sending and keep-alive. Incoming messages from MsgReader are
 * handled here first and then passed to the listener. Outgoing ones go through MsgDispatch.
 * startReceive and startSend launch their loops in the constructor scope. A FileListMsg is
 * answered with a FileListVerifyMsg built from its fileListSign. Each KeepMsg raises keepCounter,
 * and startKeep lowers it over time.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MsgManager(
    private val scope: CoroutineScope,
    private val out: () -> OutputStream?,
    input: () -> InputStream?,
    private var listener: ((MsgData, MsgManager) -> Unit)? = null,
    private val dispatch: MsgDispatch = MsgDispatch(out),
) {

    /**
     * Starts at 10. Each received KeepMsg adds one, capped at 1000007, and startKeep subtracts one
     * every 400 ms.
     */
    private val keepCounter = AtomicInteger(10)

    private val reader = MsgReader(input) {
        when (it) {
            is FileListMsg -> {
                addMsg(FileListVerifyMsg(it.fileListSign))
            }
            is KeepMsg -> {
                keepCounter.getAndUpdate { p ->
                    min(1000007, p + 1)
                }
                KeepMsg.putIt(it)
            }
        }
        // The listener sees every message, including those handled above, after that handling.
        listener?.invoke(it, this)
    }

    fun addMsg(msgData: MsgData) {
        dispatch.addMsg(msgData)
    }

    fun sendIsEmpty(): Boolean = dispatch.isEmpty()

    fun startKeep(scope: CoroutineScope) {
        // Queues a KeepMsg every 300 ms until the scope is cancelled, reusing a pooled one when
        // available.
        scope.launch(scope.coroutineContext) {
            while (isActive) {
                delay(300L)
                val keepMsg = KeepMsg.getIt { KeepMsg() }
                addMsg(keepMsg)
            }
        }
        scope.launch(scope.coroutineContext) {
            while (isActive) {
                delay(400L)
                keepCounter.decrementAndGet()
            }
        }
    }

    fun startReceive(): Job {
        return reader.receive(scope)
    }

    fun startSend(): Job {
        return dispatch.sendMsg(scope)
    }
}
