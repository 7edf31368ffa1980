/*
 * Queues outgoing messages by priority and writes them out on an IO coroutine. addMsg offers each
 * message to a queue ordered by MsgData.MyComparator, and the job from sendMsg takes the head,
 * binds it to the stream from out(), sends it and then releases it.
 */
package com.quavitia.tools.file.share.core.transfer.msg

import java.io.OutputStream
import java.util.concurrent.PriorityBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MsgDispatch(
    private val out: () -> OutputStream?,
) {

    /**
     * 11 is only the starting capacity: the queue grows without limit, and poll returns whichever
     * element the comparator ranks first.
     */
    private val queue: PriorityBlockingQueue<MsgData> =
        PriorityBlockingQueue(11, MsgData.MyComparator)

    var isSending: Boolean = false

    fun addMsg(msgData: MsgData) {
        logIt("dispatch it $msgData")
        queue.offer(msgData)
    }

    fun isEmpty(): Boolean {
        return queue.isEmpty()
    }

    fun sendMsg(scope: CoroutineScope): Job {
        return scope.launch(Dispatchers.IO) {
            while (!isActive) return@launch
            while (true) {
                if (queue.isEmpty()) {
                    // With nothing queued, the loop sleeps 32 ms before checking again, so a new
                    // message can wait about that long.
                    delay(32L)
                } else {
                    val provideIt = out()
                    if (provideIt != null) {
                        val completeOne = queue.poll()?.setOut(provideIt)
                        // waitIt runs on the next queued message, on this coroutine, before the
                        // current one is sent.
                        queue.peek()?.waitIt()
                        if (completeOne != null) {
                            try {
                                completeOne.send()
                            } catch (e: Exception) {
                                // a failed send is dropped; the message is still released
                            } finally {
                                // release runs whether send succeeds or throws, so a failed
                                // message is dropped and not retried.
                                completeOne.release()
                            }
                        }
                    }
                }
                if (!isActive)
                    break
            }
        }
    }
}
