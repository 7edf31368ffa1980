/*
 * Asks Android's media scanner to index a received file, using its canonical path under the
 * download directory and the pair's first element as MIME type.
 */
package com.fenvaro.p2plib.wifi

import android.media.MediaScannerConnection
import com.fenvaro.p2plib.utils.MediaType
import com.almero.tfiletransporter.transferproto.fileexplore.model.FileExploreFile
import java.io.File

//告知系统，收到了新文件
fun onEndFile(downDirFile: File, fileInfo: FileExploreFile, value: Pair<String, MediaType>) {
    // With a null callback, nothing is told when the scan finishes.
    MediaScannerConnection.scanFile(
        WifiP2PApi.applicationContext,
        arrayOf(
            File(downDirFile, fileInfo.name)
                .canonicalPath
        ),
        arrayOf(value.first),
        null
    )
}
