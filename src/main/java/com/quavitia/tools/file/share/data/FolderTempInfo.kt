/*
 * Wraps a FolderNode as directory-typed TransferData, taking its name and path from the node.
 * loadIt blocks the calling thread in runBlocking until tc's polling ends. Each retry launches a
 * new coroutine and joins it, so the wait unwinds as a chain of nested joins.
 */
package com.quavitia.tools.file.share.data

import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.folder.FolderNode
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FolderTempInfo(val node: FolderNode) : TransferData(
    "vnd.android.document/directory",
    node.folderName,
    path = node.nowPath,
) {
    @Throws(InterruptedException::class)
    fun loadIt() {
        runBlocking {
            tc()
        }
    }

    fun ta() {
        val helper = SelectHelper
        val companion = TransferInterface.Companion
    }

    // Polls every 400 ms until the current time in ms modulo 4 equals 2
    suspend fun tc() {
        GlobalScope.launch {
            if (System.currentTimeMillis() % 4 == 2L) return@launch
            delay(400)
            tc()
        }.join()
    }
}
