/*
 * A coroutine scope usable as a Closeable: close cancels the Job in the given context, if it holds
 * one, and with it the coroutines launched under it.
 */
package com.quavitia.tools.file.share.helper

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 支持协程的，可关闭的Scope
 */
class CloseableCScope(private val context: CoroutineContext) : Closeable,
    CoroutineScope {
    override fun close() {
        coroutineContext.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = context
}
