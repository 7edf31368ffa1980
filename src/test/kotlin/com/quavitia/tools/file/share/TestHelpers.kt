/*
 * Helpers shared by the Robolectric tests: a poller for the paused main looper, a QR decoder for
 * screen bitmaps, a service starter that also answers bindService, and a loopback socket pair.
 */
package com.quavitia.tools.file.share

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Idles the main looper (LiveData posts, screens' callbacks), moving its clock on by [step] each
 * time, until [done] gives a value, false counting as none, for about 20 s.
 */
fun <T : Any> waitFor(what: String, step: Duration = Duration.ZERO, done: () -> T?): T {
    // 1000 rounds of 20 ms real sleep give the limit of roughly 20 s. With a step of 100 ms, the
    // looper clock would move 100 s over the same rounds.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // The return leaves waitFor from inside the inline repeat. A Boolean result of false
        // counts as "not yet", so plain predicates can be passed.
        done()?.takeIf { it != false }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The text of the QR code a screen shows. */
fun decodeQr(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Fills a row-major array of ARGB pixels with the bitmap width as stride, the layout
    // RGBLuminanceSource expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}

/**
 * Starts [cls] as the system would, keeps its controller in [services], and answers the app's
 * binds to it with its binder, per intent as well, so each screen binds the service it names.
 */
fun <T : Service> bound(cls: Class<T>, services: MutableList<ServiceController<out Service>>): T {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(cls).create().startCommand(0, 1)
    services.add(controller)
    val binder = controller.get().onBind(Intent(app, cls))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), binder)
    // Registered both by component name and by intent, so either form of bindService receives the
    // same binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), binder)
    return controller.get()
}

/** Two connected loopback sockets: the client side first. */
fun socketPair(): Pair<Socket, Socket> =
    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
        val client = Socket(server.inetAddress, server.localPort)
        // The client connects into the backlog before accept is called. Closing the server
        // afterwards leaves both connected sockets open.
        client to server.accept()
    }
