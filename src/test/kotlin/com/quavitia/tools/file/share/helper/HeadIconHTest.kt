/*
 * Stores this device's name and avatar through HeadIconH and saves an avatar a peer streams in. A
 * preset avatar and a custom photo replace each other, and isDefault tells which one is active.
 * saveHead reads exactly the given count of bytes from the stream and writes them under the given
 * name. It keeps the saved path in shared preferences under that same name. A name that climbs out
 * of the avatar folder, or a stream that ends early, must raise IOException.
 */
package com.quavitia.tools.file.share.helper

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The user profile store: the name and avatar this device shows, and the avatar a peer sends.
 */
@RunWith(RobolectricTestRunner::class)
class HeadIconHTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun profileKeepsNameAndPresetOrCustomAvatar() {
        HeadIconH.setName(app, "Kitchen tablet")
        HeadIconH.setDefault(app, "red")
        assertEquals("Kitchen tablet", HeadIconH.getUser(app).name)
        assertEquals("red", HeadIconH.getUser(app).icon)
        assertTrue(HeadIconH.isDefault(app))

        val photo = File(app.filesDir, "me.jpg").apply { writeText("jpeg") }
        // A custom photo replaces the preset, and the icon becomes the photo's absolute path.
        HeadIconH.saveCustoms(app, photo)
        assertFalse(HeadIconH.isDefault(app))
        assertEquals(photo.absolutePath, HeadIconH.getUser(app).icon)

        HeadIconH.setDefault(app, "green")
        assertTrue("choosing a preset drops the custom photo", HeadIconH.isDefault(app))
        assertEquals("green", HeadIconH.getUser(app).icon)
    }

    @Test
    fun peerAvatarIsSavedFromTheStreamUnderItsName() {
        HeadIconH.init(app)
        // Values run 0 to 250 and repeat, so those above 127 wrap negative: 200 becomes -56. The
        // two extra bytes appended after them must be left unread.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val path = HeadIconH.saveHead("02:00:00:00:00:01", ByteArrayInputStream(bytes + byteArrayOf(9, 9)), bytes.size, "peer.png")

        assertArrayEquals(bytes, File(path).readBytes())
        assertEquals(path, app.getSpString("peer.png", ""))
    }

    @Test(expected = IOException::class)
    fun peerAvatarNameCannotLeaveTheAvatarFolder() {
        HeadIconH.init(app)
        // The name's leading parent step would place the file outside the avatar folder, so
        // saveHead must refuse it.
        HeadIconH.saveHead("mac", ByteArrayInputStream(ByteArray(4)), 4, "../escape.png")
    }

    @Test
    fun peerAvatarCutShortFailsInsteadOfWaitingForever() {
        HeadIconH.init(app)
        var failure: Throwable? = null
        // Runs on a daemon thread and is joined for at most 5 seconds. A read that blocks forever
        // leaves failure null and fails the assertion instead of hanging the run.
        val reader = thread(isDaemon = true) {
            failure = runCatching { HeadIconH.saveHead("mac", ByteArrayInputStream(ByteArray(10)), 20, "short.png") }
                .exceptionOrNull()
        }
        reader.join(5000)
        assertTrue(failure is IOException)
    }
}
