/*
 * Suspends while fileExplore runs k and passes its f_2 result back to the caller.
 */
package com.quavitia.tools.file.share.filetransport

import com.almero.tfiletransporter.transferproto.fileexplore.f_2
import com.almero.tfiletransporter.transferproto.fileexplore.k

internal suspend fun FileTransportActivity.handshakeWithFileExplore(): f_2 =
    fileExplore.k()
