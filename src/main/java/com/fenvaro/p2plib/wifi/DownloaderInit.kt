/*
 * Factory that creates a new AtomicReference to a FileDownloader, starting as null, on each call.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.FileDownloader
import java.util.concurrent.atomic.AtomicReference

private val downloaderInit: () -> AtomicReference<FileDownloader?> = { AtomicReference(null) }
