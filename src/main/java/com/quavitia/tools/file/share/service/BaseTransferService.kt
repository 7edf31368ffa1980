/*
 * A service base that links one TransferInterface to an optional TransferDataInterface listener
 * and relays the transfer's LiveData events to it. setTransferInterface observes each stream with
 * the service as lifecycle owner. Incoming file lists become TransferRvData rows gathered in
 * fileRvDataList. Lists that arrive before the target user is known wait in pendingFileRList until
 * dealWaitTargetUser drains them. setTransferDataImpl lets a listener attach late and still
 * receive the current user and rows, and disTransfer clears the state and destroys the transfer,
 * also on onDestroy.
 */
package com.quavitia.tools.file.share.service

import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.ui.transfer.TransferRvData
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentLinkedQueue

abstract class BaseTransferService : NotifyService() {
    var transfer: TransferInterface? = null
    private var transferDataInterface: TransferDataInterface? = null
    private var targetUser: User? = null

    private val meUser = lazy {
        HeadIconH.getUser(application)
    }

    /**
     * Rows from every file list received so far; nothing removes entries except disTransfer, so
     * each fileList callback is handed the whole accumulated queue, not just the latest list.
     */
    private val fileRvDataList = ConcurrentLinkedQueue<TransferRvData>()

    // File lists that arrived before the target user was known
    private val pendingFileRList = ConcurrentLinkedQueue<Pair<Int, Collection<TransferData>>>()
    /**
     * If a transfer was already set, a destroy call is launched before the new one is observed;
     * the new transfer is stored only after all observers are registered.
     */
    fun setTransferInterface(transferInterface: TransferInterface) {
        this.transfer?.let {
            lifecycleScope.launchWhenCreated {
                this@BaseTransferService.transfer?.destroy(application)
            }
        }
        showForeground(true)
        transferInterface.progressLiveData.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe progressLiveData transferDataInterface  = null")
            }
            // Progress is forwarded only when the pair's second value is non-null; the listener
            // gets the first value as the key.
            it.second?.let { p -> transferDataInterface?.progressTD(it.first, p) }
        }
        transferInterface.cancelLiveData.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe cancelLiveData transferDataInterface  = null")
            } else {
                logV("observe cancelLiveData ${this.transferDataInterface!!::class.java.name}")
            }
            transferDataInterface?.cancelTransferData(it)
        }
        transferInterface.notifyUILiveData.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe notifyUILiveData transferDataInterface  = null")
            } else {
                logV("observe notifyUILiveData ${this.transferDataInterface!!::class.java.name}")
            }
            transferDataInterface?.notifyUI()
        }
        transferInterface.errorLiveData.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe errorLiveData transferDataInterface  = null")
            } else {
                logV("observe errorLiveData ${this.transferDataInterface!!::class.java.name}")
            }
            transferDataInterface?.errorTransferData(it)
        }
        transferInterface.fileRList.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe fileRList transferDataInterface  = null")
            } else {
                logV("observe fileRList ${this.transferDataInterface!!::class.java.name}")
            }
            if (it == null) return@observe
            val fListId = it.first
            val dataList = it.second
            // The target user is read once here, so a list either waits in the queue or is
            // converted with this user, never both.
            val user = targetUser
            if (user == null) {
                pendingFileRList.offer(it)
                logV("setTransferInterface() user is null $fListId")
                return@observe
            }

            lifecycleScope.launchWhenCreated {
                // Queued lists are flushed before this list is added, so rows keep the order in
                // which their lists arrived.
                dealWaitTargetUser(user)
                fileRvDataList.addAll(
                    TransferRvData.dataChange(
                        application = application,
                        type = fListId,
                        user = user,
                        dataList = dataList
                    )
                )
                transferDataInterface?.fileList(fileRvDataList)
                if (fListId == 0) {
                    transferInterface.isTransferFinish()
                    delay(100)
                    transferInterface.isTransferFinish()
                }
            }
        }
        transferInterface.finishTransfer.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe finishTransfer transferDataInterface  = null")
            } else {
                logV("observe finishTransfer ${this.transferDataInterface!!::class.java.name}")
            }
            transferDataInterface?.finishTransfer()
        }
        transferInterface.disconnect.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe disconnect transferDataInterface  = null")
            } else {
                logV("observe disconnect ${this.transferDataInterface!!::class.java.name}")
            }

            // Only an explicit false reaches the listener; true and null are ignored.
            if (it == false) {
                transferDataInterface?.disConnect()
            }
        }
        transferInterface.targetUserLiveData.observe(this) {
            if (this.transferDataInterface == null) {
                logV("observe targetUser transferDataInterface  = null")
            } else {
                logV("observe targetUser ${this.transferDataInterface!!::class.java.name}")
            }
            if (it == null) return@observe
            // The user is stored before the flush so later file lists skip the pending queue.
            targetUser = it
            transferDataInterface?.targetUser(user = it)
            dealWaitTargetUser(it)
        }
        this.transfer = transferInterface
    }

    fun resume() {

    }

    /**
     * Drains every queued list with the given user, then notifies the listener once with the full
     * row queue; the empty check avoids launching a coroutine when nothing waits.
     */
    private fun dealWaitTargetUser(user: User) {
        if (pendingFileRList.isEmpty()) return
        lifecycleScope.launchWhenCreated {
            while (pendingFileRList.isNotEmpty()) {
                // poll can return null if another coroutine emptied the queue after the isNotEmpty
                // check; the loop then re-checks and ends.
                val p = pendingFileRList.poll() ?: continue
                fileRvDataList.addAll(
                    TransferRvData.dataChange(
                        application = application,
                        type = p.first,
                        user = user,
                        dataList = p.second
                    )
                )
            }
            transferDataInterface?.fileList(fileRvDataList)
        }
    }

    private fun getMeUser(): User {
        return meUser.value
    }

    fun sendFileList(list: List<TransferData>) {
        if (list.isEmpty()) return
        transfer?.sendMsgList(list.toMutableList())
    }

    /**
     * A listener set after the target user arrived is replayed that user and the rows gathered so
     * far; with no user yet it receives them later through the observers.
     */
    fun setTransferDataImpl(impl: TransferDataInterface?) {
        transferDataInterface = impl
        targetUser?.let {
            impl?.targetUser(it)
            impl?.fileList(fileRvDataList)
        }
    }

    fun start() {
        this.transfer?.start()
    }

    fun disTransfer() {
        // Both queues are cleared at once, while the transfer is destroyed asynchronously; an
        // exception from destroy is printed and leaves transfer non-null.
        fileRvDataList.clear()
        pendingFileRList.clear()
        logV("disTransfer")
        lifecycleScope.launch {
            try {
                transfer?.destroy(application)
                transfer = null
                destroyIt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disTransfer()
    }

    val isTransferFinish: Boolean
        get() = transfer?.isTransferFinish(false) ?: false
    val isHasTransfer: Boolean
        get() = transfer != null

    fun cancelFile(data: TransferData) {
        // Cancellation is addressed by the data's hashCode4Default, not by the object itself.
        transfer?.cancelFile(data.hashCode4Default)
    }

    fun reSendError(vararg data: TransferData) {
        // Empty calls return early without touching the transfer.
        if (data.isEmpty()) return
        this.transfer?.reErrorList(*data)
    }

    fun reSendCancel(vararg data: TransferData) {
        if (data.isEmpty()) return
        this.transfer?.reSendCancel(*data)
    }

}
