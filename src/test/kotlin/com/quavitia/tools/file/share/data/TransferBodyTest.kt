/*
 * Sends a 2500-byte file through DocumentInfo.sendFile into memory, then feeds those bytes to a
 * second DocumentInfo's receiveFile. A test MediaStore provider is registered under
 * MediaStore.AUTHORITY so the receiver's insert has somewhere to go. Each test sets free space on
 * external storage through ShadowStatFs. With room, the body is saved and read back. With none,
 * the entry still exists but the blocks are refused with a different result code. Both sides are
 * built with the same type, name, size and path, since the receiver works from its header fields
 * alone.
 */
package com.quavitia.tools.file.share.data

import android.Manifest
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.quavitia.tools.folder.TestMediaProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * A file's body on the wire: sendFile frames it in blocks, receiveFile saves it as a new
 * MediaStore entry (through MediaStoreHelper) and writes the blocks into it.
 */
@RunWith(RobolectricTestRunner::class)
class TransferBodyTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each byte is its index times 7, cut to a byte, so values wrap: index 20 gives 140, stored as
     * -116. The varied pattern lets the final array comparison catch blocks that were shifted or
     * reordered.
     */
    private val content = ByteArray(2500) { (it * 7).toByte() }

    @Before
    fun mediaStore() {
        // Registered before each test so receiveFile's insert reaches TestMediaProvider; the
        // storage permissions are granted for the same writes.
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Writes the content to a cache file and lets the sender read it back through a file Uri. The
     * progress lambdas do nothing, and -84 is the result sendFile is expected to give for the
     * whole body here.
     */
    private fun sentBody(): ByteArray {
        val file = File(app.cacheDir, "note.txt").apply { writeBytes(content) }
        val sender = DocumentInfo("text/plain", "note.txt", content.size.toLong(), "Documents/note.txt").apply {
            fileUri = Uri.fromFile(file)
        }
        val out = ByteArrayOutputStream()
        assertEquals(-84, sender.sendFile(app, out, { _, _ -> }, { _, _, _ -> }))
        return out.toByteArray()
    }

    private fun receiver() = DocumentInfo("text/plain", "note.txt", content.size.toLong(), "Documents/note.txt")

    @Test
    fun receivedBodyIsSavedAsANewDownload() {
        // A thousand free and available blocks leave room for the 2500-byte body.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        val received = receiver()
        val sign = received.receiveFile(app, ByteArrayInputStream(sentBody()), {}, { _, _ -> }, { _, _, _ -> })

        assertEquals(-84, sign)
        val uri = received.fileUri!!
        assertTrue(uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        // The saved file lands under Download/share_file/ even though the header's path pointed
        // into Documents.
        assertEquals("Download/share_file/", received.path)
        // TestMediaProvider keeps each row's bytes in this file.
        assertArrayEquals(content, File(app.cacheDir, "media_${uri.lastPathSegment}").readBytes())
    }

    @Test
    fun bodyLargerThanTheFreeSpaceIsRefused() {
        // Zero free and available blocks, so any non-empty body is larger than the space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0)
        val received = receiver()
        val sign = received.receiveFile(app, ByteArrayInputStream(sentBody()), {}, { _, _ -> }, { _, _, _ -> })

        assertEquals(-85, sign)
        assertNotNull("the entry was made, then the blocks were refused", received.fileUri)
        assertEquals(0L, received.transferSize)
    }
}
