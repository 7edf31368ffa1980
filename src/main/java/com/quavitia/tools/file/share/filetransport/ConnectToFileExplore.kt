/*
 * Lets a suspending caller hand a peer address to the activity's fileExplore object through a.
 */
package com.quavitia.tools.file.share.filetransport

import com.almero.tfiletransporter.transferproto.fileexplore.a
import java.net.InetAddress

internal suspend fun FileTransportActivity.connectToFileExplore(address: InetAddress) {
    fileExplore.a(address)
}
