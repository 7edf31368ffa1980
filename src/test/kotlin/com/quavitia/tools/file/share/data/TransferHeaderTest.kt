/*
 * Writes a TransferData header into a byte array with toTransfer and reads it back through
 * TransferData.create. The checks cover the concrete type, the shared fields and the type's own
 * fields. A folder carries nested maps of files and child folders, so the round trip must rebuild
 * the whole tree, with each file again waiting to be received. Malformed input must end in
 * IOException rather than an item.
 */
package com.quavitia.tools.file.share.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The wire header of one transfer item: what the sender writes with toTransfer, the receiver reads
 * with TransferData.create into an item of the same type, waiting to be received.
 */
@RunWith(RobolectricTestRunner::class)
class TransferHeaderTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * create hands each item it reads to the lambda, which keeps it and returns it unchanged. If
     * nothing was read, received stays null and the cast in the test fails.
     */
    private fun roundTrip(sent: TransferData): TransferData? {
        val out = ByteArrayOutputStream()
        sent.toTransfer(out, app)
        var received: TransferData? = null
        TransferData.create(app, ByteArrayInputStream(out.toByteArray())) { received = it; it }
        return received
    }

    @Test
    fun audioHeaderComesBackAsTheSameAudioItem() {
        val sent = AudioInfo("audio/mpeg", "song.mp3", 4096, "Music/song.mp3").apply {
            // Set after construction, so the checks below show the header carries more than the
            // constructor's four values.
            hash = 0x1234L; artist = "Artist"; albumName = "Album"; duration = 215
        }
        val received = roundTrip(sent) as AudioInfo

        assertEquals("song.mp3", received.displayName)
        assertEquals("audio/mpeg", received.mimeType)
        assertEquals(4096L, received.size)
        assertEquals("Music/song.mp3", received.path)
        assertEquals(0x1234L, received.hash)
        assertEquals("Artist", received.artist)
        assertEquals("Album", received.albumName)
        assertEquals(215, received.duration)
        assertEquals("a received header waits to be received", -1, received.status)
    }

    @Test
    fun folderHeaderCarriesItsFilesAndSubfolders() {
        val folder = FolderInfo("Trip", 30, "DCIM/Trip")
        folder.imageListMedia[11L] = ImageInfo("image/jpeg", "sea.jpg", 10, "DCIM/Trip/sea.jpg")
        // level 1 marks the subfolder one step below Trip; it is keyed in childFolderSend by its
        // own hash.
        val sub = FolderInfo("Night", 20, "DCIM/Trip/Night").apply { level = 1 }
        sub.videoListMedia[12L] = VideoInfo("video/mp4", "moon.mp4", 20, "DCIM/Trip/Night/moon.mp4", 9)
        folder.childFolderSend[sub.hash] = sub

        val received = roundTrip(folder) as FolderInfo

        assertEquals("Trip", received.displayName)
        assertEquals(listOf("sea.jpg"), received.imageListMedia.values.map { it.displayName })
        val night = received.childFolderSend.values.single()
        assertEquals("Night", night.displayName)
        val moon = night.videoListMedia.values.single() as VideoInfo
        assertEquals("moon.mp4", moon.displayName)
        // The duration given to VideoInfo's constructor must come back as the same value.
        assertEquals(9L, moon.duration)
        assertTrue("files inside a folder wait to be received", moon.status < 0)
    }

    @Test(expected = IOException::class)
    fun negativeHeaderSizeIsRefused() {
        // The test name calls these leading bytes a negative size; create must stop with
        // IOException instead of using it.
        val bad = byteArrayOf(-1, -1, -1, -1, 0, 0, 0, 0)
        TransferData.create(app, ByteArrayInputStream(bad)) { it }
    }
}
