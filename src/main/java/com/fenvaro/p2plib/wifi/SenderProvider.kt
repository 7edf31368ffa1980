/*
 * Callable singleton producing a new atomic reference, initially null, for a file sender.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.FileSender
import java.util.concurrent.atomic.AtomicReference

object SenderProvider : () -> AtomicReference<FileSender?> {
    override operator fun invoke(): AtomicReference<FileSender?> {
        // Nothing is cached; every invocation returns a distinct holder.
        return AtomicReference<FileSender?>(null)
    }
}
