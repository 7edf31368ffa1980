/*
 * Runs the transfer screen against a real SendService inside Robolectric, with both sides of the
 * transfer connected through local socket pairs. The service's transfer holds one end of each
 * pair, and a second SocketIoTransfer holds the other ends and does the receiving. The order
 * matters: the service binding and the transfer are in place before any file is queued. The file
 * is queued before TransferActivity is opened. The rows are checked before the test waits for the
 * summary screen.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.socketPair
import com.quavitia.tools.file.share.waitFor
import com.quavitia.tools.file.share.core.transfer.SocketIoTransfer
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.service.hot.SendService
import com.quavitia.tools.file.share.ui.SelectHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The transfer screen on a live send service: it hands the selected files to the service's
 * transfer, shows the rows and opens the summary when the transfer is done.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class TransferActivityTest {

    /**
     * The test's own Application context, shared by the service, both transfers and the
     * activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Receiving side of the transfer, built in a field so that tearDown can stop it even when an
     * assertion fails part way.
     */
    private val peer = SocketIoTransfer(app)

    @After
    fun tearDown() {
        peer.stop()
    }

    @Test
    fun openTransfer4SendShowsTheRowsAndOpensTheSummaryAtTheEnd() {
        // A send service whose transfer is connected to a peer that receives.
        val service = Robolectric.buildService(SendService::class.java).create().get()
        // Registers the service's binder for this component, so a bindService call made by
        // TransferActivity reaches this service instance.
        val intent = Intent(app, SendService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SendService::class.java), service.onBind(intent)
        )
        // Each socketPair holds two connected ends. The first ends go to the service's transfer
        // here and the second ends go to the peer below, one pair for messages and one for file
        // data.
        val msg = socketPair()
        val file = socketPair()
        service.setTransferInterface(SocketIoTransfer(app).apply { set(msg.first, file.first) })
        // With a transfer the service is in the foreground, its notification opening this screen.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent already
        // exists. A non-null result shows that setting the transfer made one for TransferActivity
        // under this request code.
        assertNotNull(PendingIntent.getActivity(
            app, 12, Intent(app, TransferActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ))
        peer.set(msg.second, file.second)
        peer.start()

        // The file the user picked: the screen hands the selection to the service's transfer.
        val doc = File(app.cacheDir, "report.txt").apply { writeText("quarterly numbers") }
        SelectHelper.addWaitInfo(DocumentInfo("text/plain", "report.txt", doc.length(), "Download").apply {
            hash = 0x42L; fileUri = Uri.fromFile(doc)
        })

        // Plain host activity, used only to start TransferActivity. nextStartedActivity takes the
        // intent off its started list.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TransferActivity.openTransfer4Send(host)
        val opened = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(TransferActivity::class.java, opened).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rv_transfer_sm)

        // The rows come in asynchronously once the service's transfer takes the file, so this
        // polls until the adapter has at least one item.
        waitFor("the rows") { (rows.adapter?.itemCount ?: 0) > 0 }
        // RecyclerView only creates child views during a layout pass, which Robolectric does not
        // run by itself. A fixed 1080 by 1920 pass makes the rows exist as children.
        rows.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        rows.layout(0, 0, 1080, 1920)
        // mapNotNull skips children that have no name TextView, so the check only looks at rows
        // that show a file name.
        val shown = (0 until rows.childCount).mapNotNull {
            rows.getChildAt(it).findViewById<TextView>(R.id.tv_name_transfer_sm_)?.text?.toString()
        }
        assertTrue("rows show $shown", "report.txt" in shown)
        assertEquals(0, SelectHelper.waitInfoSize)

        waitFor("the summary") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className ==
                TransferCompleteActivity::class.java.name
        }
        val summary = Robolectric.buildActivity(
            TransferCompleteActivity::class.java, shadowOf(activity).nextStartedActivity
        ).setup().get()
        assertFalse(summary.isFinishing)
        // Checked only after the summary opened: openLast reports true once a transfer has
        // finished.
        assertTrue(TransferActivity.openLast(host))
    }
}
