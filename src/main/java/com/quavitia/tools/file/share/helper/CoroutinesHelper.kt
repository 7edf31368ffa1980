/*
 * Shared coroutine pieces: an exception handler that only prints the stack trace of uncaught
 * coroutine failures, and short aliases for the standard IO, Main and Default dispatchers.
 */
package com.quavitia.tools.file.share.helper

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

internal object CoroutinesHelper {
    /**
     * It is keyed by CoroutineExceptionHandler, so adding it to a context makes coroutines find it
     * by that key.
     */
    val errorH: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
            }
        }

    val IO: CoroutineDispatcher = Dispatchers.IO
    val Main: MainCoroutineDispatcher = Dispatchers.Main
    val Default: CoroutineDispatcher = Dispatchers.Default
}
