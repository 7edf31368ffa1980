package com.quavitia.tools.file.share.data

/**
 * A selected file as the transfer screens name it: the same item as [TransferData].
 */
typealias MediaFile = TransferData
