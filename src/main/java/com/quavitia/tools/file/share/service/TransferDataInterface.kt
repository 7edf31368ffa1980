/*
 * Callbacks a transfer uses to report item cancel, error and progress, the file list, the peer
 * user, disconnect and completion. Every method is abstract.
 */
package com.quavitia.tools.file.share.service

import com.quavitia.tools.file.share.core.transfer.ProgressTransfer
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.ui.transfer.TransferRvData

interface TransferDataInterface {

    fun cancelTransferData(transferData: TransferData)

    fun disConnect()
    fun errorTransferData(transferData: TransferData)
    fun finishTransfer()
    fun fileList(transferDatas: Collection<TransferRvData>)
    fun notifyUI()
    /**
     * transferData is nullable, so progress may arrive without a specific item.
     */
    fun progressTD(transferData: TransferData?, progressTransfer: ProgressTransfer)

    fun targetUser(user: User)
}
