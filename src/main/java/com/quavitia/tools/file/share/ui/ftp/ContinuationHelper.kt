/*
 * Runs a block to completion on the calling thread through runBlocking and hands back whatever the
 * block returns.
 */
package com.quavitia.tools.file.share.ui.ftp

import kotlinx.coroutines.runBlocking

fun <T> notUseIt(action: () -> T): T {
    return runBlocking {
        action()
    }
}

fun tb() {
    notUseIt {
        ta()
    }
}

fun ta(): String {
    return ""
}
