/*
 * Runs two SocketIoTransfer instances in one Robolectric process, joined by two socket pairs: one
 * pair carries messages and the other carries file bytes, so one side sends and the other
 * receives. setUp routes the media store authority to MediaProvider, which records each inserted
 * row as a file in its companion map. The tests then compare the sender's source bytes with what
 * the receiver wrote there. Items are matched across the two sides by hash: the sender's
 * TransferData objects are read directly, and the receiver's are read through fileReceiveMap.
 * Input streams registered on the content resolver hold up or break a source at a chosen byte, so
 * cancel and error paths can be driven, and the last test runs MsgManager alone from an in-memory
 * stream.
 */
package com.quavitia.tools.file.share.core.transfer

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.quavitia.tools.file.share.core.transfer.msg.DisconnectMsg
import com.quavitia.tools.file.share.core.transfer.msg.KeepMsg
import com.quavitia.tools.file.share.core.transfer.msg.MsgData
import com.quavitia.tools.file.share.core.transfer.msg.MsgManager
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.room.AppDatabase
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.socketPair
import com.quavitia.tools.file.share.waitFor
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Two SocketIoTransfer of one app joined by loopback sockets: one sends, the other receives.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SocketIoTransferTest {

    /** The device's media store for the test: every row it inserts is a file in [dir]. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Ids follow insert order: with an empty map the first row gets 1 and the next gets 2,
            // so clearing files in setUp restarts the numbering. Each file is named id-displayName
            // inside dir, and with null values the name part becomes the text null.
            val id = files.size + 1L
            files[id] = File(dir, "$id-${values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}").apply {
                // Parent folders are created here because setUp only assigns dir and never creates
                // it.
                parentFile?.mkdirs(); createNewFile()
            }
            return ContentUris.withAppendedId(uri, id)
        }

        /**
         * Maps the uri's trailing id back to its file, opened in the requested mode. An id that
         * was never inserted makes getValue throw NoSuchElementException.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

        /**
         * Queries, updates and deletes report nothing and change nothing; only insert and openFile
         * touch the map.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null

        companion object {
            /**
             * Shared by every provider instance and by any test that installs this provider, so
             * each test clears it before use.
             */
            val files = mutableMapOf<Long, File>()
            /**
             * Must be assigned before the first insert; reading it unset throws
             * UninitializedPropertyAccessException.
             */
            lateinit var dir: File
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sender: SocketIoTransfer
    private lateinit var receiver: SocketIoTransfer
    private lateinit var dir: File

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Registers the external storage root with 1 shl 20 = 1,048,576 blocks in total, free and
        // available, so a StatFs query on it reports every block free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        dir = File(app.cacheDir, "loopback").apply { mkdirs() }
        MediaProvider.files.clear()
        MediaProvider.dir = File(dir, "media")
        // Registering under MediaStore.AUTHORITY sends the application's media store calls through
        // the content resolver to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)

        // The sender takes the first end of each pair and the receiver the second, so whatever one
        // side writes on a channel the other reads on the same channel.
        val msg = socketPair()
        val file = socketPair()
        sender = SocketIoTransfer(app).apply { set(msg.first, file.first) }
        receiver = SocketIoTransfer(app).apply { set(msg.second, file.second) }
        sender.start()
        receiver.start()
    }

    @After
    fun tearDown() {
        // Both sides are stopped after every test, including failed ones, since @After always
        // runs.
        sender.stop()
        receiver.stop()
    }

    /**
     * Byte i is (i * seed + 7) truncated to a byte. With seed 3 the bytes begin 7, 10, 13, so
     * files with different seeds differ in content.
     */
    private fun localFile(name: String, size: Int, seed: Int): File =
        File(dir, name).apply { writeBytes(ByteArray(size) { (it * seed + 7).toByte() }) }

    /**
     * Sets the hash both sides use to identify the item and points fileUri at the local file. It
     * returns the same object, so it can be chained after a constructor.
     */
    private fun <T : TransferData> T.from(file: File, hash: Long): T = apply {
        this.hash = hash
        fileUri = Uri.fromFile(file)
    }

    /**
     * Null until the receiver has an entry for this hash.
     */
    private fun received(hash: Long): TransferData? = receiver.fileReceiveMap[hash]

    /** What the receiver saved: the media store file behind the item's uri. */
    private fun bytesOf(data: TransferData): ByteArray =
        MediaProvider.files.getValue(ContentUris.parseId(data.fileUri!!)).readBytes()

    @Test
    fun sendsTwoFilesAndAFolderToTheOtherSide() {
        val image = localFile("photo.png", 3000, 3)
        val doc = localFile("notes.pdf", 70_000, 5)
        val inner = localFile("inner.txt", 5000, 11)
        val folder = FolderInfo("trip", inner.length(), "Download/trip").apply {
            // The folder's single child is keyed by 0x30, the same hash given to it through from;
            // its origin is set to 2 as it stands.
            documentListMedia[0x30L] = DocumentInfo("text/plain", "inner.txt", inner.length(), "Download/trip")
                .from(inner, 0x30L).apply { origin = 2 }
        }
        val list = mutableListOf<TransferData>(
            ImageInfo("image/png", "photo.png", image.length(), "Pictures").from(image, 0x11L),
            DocumentInfo("application/pdf", "notes.pdf", doc.length(), "Download").from(doc, 0x12L),
            folder
        )

        sender.sendMsgList(list)
        waitFor("every item received") {
            // The folder is looked up by whatever hash FolderInfo holds, since from was never
            // applied to it.
            listOf(0x11L, 0x12L, folder.hash).all { received(it)?.isReceiveFinishStatus() == true }
        }
        // The sender's status is read from the very objects in list.
        waitFor("every item sent") { list.all { it.isSendFinishStatus() } }

        assertEquals(100, receiver.progress.getPg())
        assertEquals(100, sender.progress.getPg())
        assertArrayEquals(image.readBytes(), bytesOf(received(0x11L)!!))
        assertArrayEquals(doc.readBytes(), bytesOf(received(0x12L)!!))
        // single() also checks that the received folder holds exactly one child.
        val innerReceived = (received(folder.hash) as FolderInfo).documentListMedia.values.single()
        assertTrue(innerReceived.isReceiveFinishStatus())
        assertArrayEquals(inner.readBytes(), bytesOf(innerReceived))

        // Each side stores a finished item after marking it.
        val db = AppDatabase.getInstance(app)
        waitFor("the records stored") {
            // Room queries run on Dispatchers.IO because Room rejects the main thread. Each poll
            // needs all three records to be present.
            runBlocking(Dispatchers.IO) {
                db.imageDao().query().any { it.displayName == "photo.png" && it.isReceiveFinishStatus() } &&
                    db.documentDao().loadDocument().any { it.displayName == "notes.pdf" } &&
                    db.folderDao().query4Send().any { it.displayName == "trip" }
            }
        }
    }

    /** Gives [head] bytes, then waits for [gate] before the rest. */
    private class GatedStream(val data: ByteArray, val head: Int, val gate: CountDownLatch) : InputStream() {
        /**
         * Index of the next byte to hand out.
         */
        private var pos = 0
        /**
         * Single-byte reads throw, so every read goes through the bulk path below.
         */
        override fun read(): Int = throw UnsupportedOperationException()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pos >= data.size) return -1
            // Only reads at or past head wait, and for at most 20 seconds, so a test that never
            // opens the gate still ends.
            if (pos >= head) gate.await(20, TimeUnit.SECONDS)
            // A read never crosses head. At pos 0 with len 8192 and head 4096, n is 4096, and the
            // next call at pos 4096 waits for the gate.
            val n = minOf(len, data.size - pos, if (pos < head) head - pos else Int.MAX_VALUE)
            System.arraycopy(data, pos, b, off, n)
            pos += n
            return n
        }
    }

    @Test
    fun cancellingOneItemLeavesTheOthersGoing() {
        val first = localFile("first.txt", 4000, 3)
        val last = localFile("last.txt", 6000, 7)
        val gate = CountDownLatch(1)
        val bigUri = Uri.parse("content://loopback.test/big.bin")
        // The shadow content resolver answers an open of bigUri with this stream: 50,000 zero
        // bytes, the first 4096 free and the rest behind gate.
        shadowOf(app.contentResolver).registerInputStream(bigUri, GatedStream(ByteArray(50_000), 4096, gate))
        val big = DocumentInfo("application/octet-stream", "big.bin", 50_000, "Download").apply {
            hash = 0x2L; fileUri = bigUri
        }
        val list = mutableListOf<TransferData>(
            DocumentInfo("text/plain", "first.txt", first.length(), "Download").from(first, 0x1L),
            big,
            DocumentInfo("text/plain", "last.txt", last.length(), "Download").from(last, 0x3L)
        )

        sender.sendMsgList(list)
        // A transferSize above zero shows bytes have flowed, so the cancel arrives mid-file while
        // the reader is held at the gate.
        waitFor("the big item under way") { big.isInTransitSend() && big.transferSize > 0 }
        sender.cancelFile(big.hash)
        // The gate opens only after the cancel, so the blocked read returns instead of waiting its
        // full 20 seconds.
        gate.countDown()

        waitFor("the other items received") {
            received(0x1L)?.isReceiveFinishStatus() == true && received(0x3L)?.isReceiveFinishStatus() == true
        }
        // The big item must end cancelled on the receiving side as well, not just skipped by the
        // sender.
        waitFor("the big item cancelled on both sides") { received(0x2L)?.isCancelReceive() == true }
        assertTrue(big.isCancel4Send())
        assertArrayEquals(last.readBytes(), bytesOf(received(0x3L)!!))
    }

    /** Gives [good] bytes, then fails as a broken file would. */
    private class BrokenStream(val good: Int) : InputStream() {
        /**
         * Number of bytes handed out so far.
         */
        private var pos = 0
        override fun read(): Int = throw UnsupportedOperationException()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Reads succeed up to good bytes without writing into b; after that every read throws
            // IOException.
            if (pos >= good) throw IOException("unreadable")
            // With good at 4096 and len at 8192, the first call returns 4096 and the second call
            // throws.
            val n = minOf(len, good - pos)
            pos += n
            return n
        }
    }

    @Test
    fun filesThatCannotBeReadFailOnBothSidesAndTheNextStillArrives() {
        val last = localFile("last.txt", 6000, 7)
        val brokenUri = Uri.parse("content://loopback.test/broken.bin")
        shadowOf(app.contentResolver).registerInputStream(brokenUri, BrokenStream(4096))
        // gone.txt gets a path in dir but is never written, so its source file does not exist.
        val gone = DocumentInfo("text/plain", "gone.txt", 100, "Download").from(File(dir, "gone.txt"), 0x1L)
        val broken = DocumentInfo("application/octet-stream", "broken.bin", 50_000, "Download").apply {
            hash = 0x2L; fileUri = brokenUri
        }
        val list = mutableListOf<TransferData>(
            gone, broken, DocumentInfo("text/plain", "last.txt", last.length(), "Download").from(last, 0x3L)
        )

        sender.sendMsgList(list)
        // The last item is awaited first, which shows the queue moved past both failures.
        waitFor("the last item received") { received(0x3L)?.isReceiveFinishStatus() == true }
        waitFor("both failures seen by the receiver") {
            received(0x1L)?.isErrorReceive() == true && received(0x2L)?.isErrorReceive() == true
        }
        // Both failing items must also be marked as failed on the sending side.
        assertTrue(gone.isErrorSend() && broken.isErrorSend())
        assertArrayEquals(last.readBytes(), bytesOf(received(0x3L)!!))
    }

    @Test
    fun aKeepMessageFromThePeerIsPooledOnceAndReadingGoesOn() {
        // A private scope with its own Job, cancelled in finally so the receive loop does not
        // outlive the test.
        val scope = CoroutineScope(Job())
        val seen = CopyOnWriteArrayList<MsgData>()
        // The wire holds two values encoded with toByteArray and then ends.
        val wire = ByteArrayInputStream(1.toByteArray() + 16.toByteArray())
        // Only the stream and the callback matter here; the first lambda returns null. Each
        // delivered message is collected in seen.
        MsgManager(scope, { null }, { wire }, { msg, _ -> seen.add(msg) }).startReceive()
        try {
            waitFor("the message after the keep message") { seen.any { it is DisconnectMsg } }
            // The first delivered message must be an instance that appears exactly once in
            // KeepMsg.list, compared by identity.
            assertEquals(1, KeepMsg.list.count { it === seen.first() })
        } finally {
            scope.cancel()
        }
    }
}
