/*
 * Lets a coroutine wait until another caller marks a socket as present: setSocket flips the flag,
 * and awaitSocket polls it, returning at once if it is already set.
 */
package com.quavitia.tools.file.share.core.transfer

import kotlinx.coroutines.delay

class TransferManager{
    val connectInfo = ""
    val socketConnect = ""
    val ioTransfer = SocketWaiter {
        connectInfo
        socketConnect
    }

    class SocketWaiter(errorIt: () -> Unit) {
        var isHasSocket = false

        fun setSocket() {
            isHasSocket = true
        }

        /** Suspends until a socket has been set, checking every 32 ms. */
        suspend fun awaitSocket() {
            while (!isHasSocket) {
                // Polling means a waiter may resume up to about 32 ms after setSocket runs.
                delay(32)
            }
        }
    }
}
