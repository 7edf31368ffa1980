package com.quavitia.tools.file.share.core.transfer.msg

import java.util.LinkedList
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class MsgPool<T : MsgData> {

    val list = LinkedList<T>()

    private val lock: Lock = ReentrantLock()

    /**
     * Hands out the most recently returned message, or a new one when the pool is empty.
     */
    fun getIt(create: () -> T): T = lock.withLock {
        if (list.isEmpty()) create() else list.pollLast() ?: create()
    }

    fun putIt(msg: T) = lock.withLock {
        // Released before pooling; past 10, returned messages are dropped, and one already pooled
        // is not added twice.
        msg.release()
        if (list.size < 10 && list.none { it === msg })
            list.add(msg)
    }
}
