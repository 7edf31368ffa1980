/*
 * Drives one transfer through one of four BaseTransferService subclasses, chosen by the caller
 * through the Intent. onCreate binds that class. onServiceConnected registers this activity as the
 * service's TransferDataInterface and, when a transfer is connected, records it in lastService,
 * starts it and sends the selection. The service then calls back with rows, progress, the peer
 * user, failures and the finish, which feed TransferAdapter and the summary screen. pendingSend
 * and finishPending hold a request until the state it needs has arrived.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.core.transfer.ProgressTransfer
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.toGbMbKb
import com.quavitia.tools.file.share.service.BaseTransferService
import com.quavitia.tools.file.share.service.TransferDataInterface
import com.quavitia.tools.file.share.service.hot.ReceiveService
import com.quavitia.tools.file.share.service.hot.SendService
import com.quavitia.tools.file.share.service.wlan.ReceiveWlanService
import com.quavitia.tools.file.share.service.wlan.SendWlanService
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.SelectHelper

/**
 * The transfer screen. It binds the service that holds the connected transfer, hands it the
 * selected files when opened to send, starts the transfer and shows its rows in [TransferAdapter].
 */
class TransferActivity : BaseManageActivity(), TransferDataInterface {

    companion object {
        private const val EXTRA_SERVICE = "service"
        private const val EXTRA_SEND = "send"

        /**
         * Service of the transfer shown last. It is kept while that transfer is connected, so
         * openLast and a later send go back to it.
         */
        private var lastService: Class<out BaseTransferService>? = null

        fun openTransfer4Send(activity: Activity) {
            // A send reuses the service of a connected transfer when there is one, so a hotspot or
            // Wi-Fi transfer keeps its service; only with none does it fall back to SendService.
            open(activity, lastService ?: SendService::class.java, true)
        }

        fun openTransfer4Receive(activity: Activity) {
            open(activity, ReceiveService::class.java, false)
        }

        fun openTransfer4SendWlan(activity: Activity) {
            open(activity, SendWlanService::class.java, true)
        }

        fun openTransfer4ReceiveWlan(activity: Activity) {
            open(activity, ReceiveWlanService::class.java, false)
        }

        /**
         * Opens the screen again while a transfer is connected; false when there is none.
         */
        fun openLast(activity: Activity): Boolean {
            val service = lastService ?: return false
            // send is false, so reopening shows the transfer without sending the selection again,
            // and the toolbar shows the receive title.
            open(activity, service, false)
            return true
        }

        private fun open(activity: Activity, service: Class<out BaseTransferService>, send: Boolean) {
            activity.startActivity(Intent(activity, TransferActivity::class.java).apply {
                putExtra(EXTRA_SERVICE, service)
                putExtra(EXTRA_SEND, send)
                // Goes back to a screen already open, which then gets onNewIntent.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            })
        }
    }

    private val adapter = TransferAdapter()
    private var service: BaseTransferService? = null
    private var serviceClass: Class<out BaseTransferService>? = null
    private var pendingSend = false
    private var finishPending = false
    private var targetUser: User? = null
    private var progress: ProgressTransfer? = null
    private val meUser: User by lazy { HeadIconH.getUser(applicationContext) }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Unknown binders are ignored and service stays null, so sendSelected and the
            // adapter's callbacks do nothing.
            val s = serviceOf(binder) ?: return
            service = s
            // The listener is set even when no transfer is connected, so later callbacks from the
            // service reach this screen.
            s.setTransferDataImpl(this@TransferActivity)
            if (!s.isHasTransfer) return
            // lastService is set only here, once a transfer exists; openLast returns false until
            // then, and again after disConnect or exitTransfer clear it.
            lastService = serviceClass
            s.start()
            // Sending comes after start; when the screen was opened to receive, pendingSend is
            // false and nothing is sent.
            sendSelected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private fun serviceOf(binder: IBinder?): BaseTransferService? = when (binder) {
        is SendService.SendBinder -> binder.getService()
        is ReceiveService.ReceiveBinder -> binder.getService()
        is SendWlanService.SendWlanBinder -> binder.selfService
        is ReceiveWlanService.SendWlanBinder -> binder.service
        else -> null
    }

    /**
     * The unchecked cast is the service class read from the Intent extra.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_sm)
        // Read before the toolbar is set, since it picks the send or the receive title.
        pendingSend = intent.getBooleanExtra(EXTRA_SEND, false)
        setToolbar(
            if (pendingSend) R.string.title_send_file_sm else R.string.title_receive_file_sm,
            R.mipmap.ic_back_tb_black_,
            R.color.app_title_text_color
        )
        setWhiteBgAndBlackTextStatusBar()
        findViewById<RecyclerView>(R.id.rv_transfer_sm).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // Both callbacks go through the current service, so clicks before binding or after a
        // disconnect do nothing.
        adapter.cancel = { service?.cancelFile(it) }
        adapter.reSendCancel = { service?.reSendCancel(it) }
        // A missing extra leaves serviceClass null, and then nothing is bound.
        serviceClass = intent.getSerializableExtra(EXTRA_SERVICE) as Class<out BaseTransferService>?
        serviceClass?.let {
            bindService(Intent(this, it), connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest request; an intent whose send extra is false
        // leaves pendingSend as it was.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_SEND, false)) {
            pendingSend = true
            // When the service is not bound yet, pendingSend stays true and onServiceConnected
            // sends later.
            sendSelected()
        }
    }

    /**
     * Hands the files selected for sending to the transfer, once per opening to send.
     */
    private fun sendSelected() {
        val s = service ?: return
        // pendingSend is cleared only when the list is really handed over, so a request made
        // before the transfer exists is kept.
        if (!pendingSend || !s.isHasTransfer) return
        pendingSend = false
        s.sendFileList(SelectHelper.copyIt())
    }

    override fun cancelTransferData(transferData: TransferData) {
        adapter.notifyCancelled(transferData)
    }

    override fun disConnect() {
        // Clears lastService so the next send or openLast does not go back to the dropped
        // transfer.
        lastService = null
        adapter.notifyDataSetChanged()
    }

    override fun errorTransferData(transferData: TransferData) {
        adapter.notifyFailed(transferData)
    }

    override fun finishTransfer() {
        // The finish can come before the rows of the list are built; it is then taken up by
        // fileList. The summary opens once for each batch of rows.
        if (adapter.isEmpty()) {
            finishPending = true
            return
        }
        // Example: a finish arrives before any rows, so finishPending is set; fileList then brings
        // 5 rows, calls this again, and the summary opens. A second finish for those rows stops
        // here.
        if (adapter.isFinish()) return
        adapter.setFinish(true)
        adapter.notifyDataSetChanged()
        val p = progress
        // Total size and average speed come from the last progress; if no progress has arrived
        // they are 0 and "".
        TransferCompleteActivity.openIt(
            this,
            meUser,
            targetUser,
            p?.getMaxTransferSize() ?: 0L,
            p?.averageSpeed ?: "",
            adapter.data
        )
    }

    override fun fileList(transferDatas: Collection<TransferRvData>) {
        // A list of another size counts as a new batch, so the finish flag is reset and the next
        // finish opens the summary again; 3 rows followed by an update of the same 3 rows keep the
        // flag.
        if (transferDatas.size != adapter.data.size) {
            adapter.setFinish(false)
        }
        adapter.setData(transferDatas)
        if (finishPending) {
            finishPending = false
            finishTransfer()
        }
    }

    override fun notifyUI() {
        adapter.notifyDataSetChanged()
    }

    override fun progressTD(transferData: TransferData?, progressTransfer: ProgressTransfer) {
        progress = progressTransfer
        val pg = progressTransfer.getPg()
        findViewById<ProgressBar>(R.id.pg_transfer_all_sm).progress = pg
        findViewById<TextView>(R.id.tv_transfer_pg_sm).text =
            getString(R.string.text_transfer_pg_sm, pg, progressTransfer.getNowTransferSize().toGbMbKb())
        findViewById<TextView>(R.id.tv_transfer_speed_sm).text = progressTransfer.getNowSpeed()
        // A null transferData updates only the totals; the rows are redrawn only when a file
        // changed.
        if (transferData != null) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun targetUser(user: User) {
        targetUser = user
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // With no service or no connected transfer, back leaves at once; otherwise a dialog asks,
        // and its cancel button keeps the screen.
        if (service?.isHasTransfer != true) {
            super.onBackPressed()
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.hint_transfer_break_sm)
            .setPositiveButton(R.string.ok_s_m) { _, _ -> exitTransfer() }
            .setNegativeButton(R.string.cancel_sm, null)
            .show()
    }

    /**
     * Ends the transfer and its service, then leaves.
     */
    private fun exitTransfer() {
        lastService = null
        service?.disTransfer()
        // stopService ends the service's started state; the binding itself ends in onDestroy.
        serviceClass?.let { stopService(Intent(this, it)) }
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clearing the listener first keeps the service from calling into a destroyed activity;
        // unbindService throws IllegalArgumentException when nothing was bound, which the catch
        // absorbs.
        service?.setTransferDataImpl(null)
        service = null
        try {
            unbindService(connection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
