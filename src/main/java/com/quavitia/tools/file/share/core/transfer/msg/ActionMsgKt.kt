/*
 * Frames JSON messages on streams. writeMsgJson sends a length prefix and then the JSON text
 * bytes. readMsgJson reads the prefix into the shared TransferInterface.temp4 buffer, then reads
 * that many bytes, parses them and returns the message's "type" paired with the object.
 */
@file:JvmName("ActionMsgKt")

package com.quavitia.tools.file.share.core.transfer.msg

import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.util.log.logV

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONException
import org.json.JSONObject

private val zeroBytes = "0".toByteArray()
val zeroDigitBytes: ByteArray
    get() = zeroBytes

fun logIt(msg: String) {
    logV("ActionMsg $msg")
}

/**
 * Reads a length-prefixed JSON message.
 * @receiver [InputStream]
 * @return the message's "type" paired with the JSONObject
 */
@Throws(IOException::class, JSONException::class)
fun InputStream.readMsgJson(): Pair<Int, JSONObject> {
    val len = this.readByteArray(TransferInterface.temp4).toInt()
    // A negative length would make the ByteArray allocation throw, so it is reported here as
    // IOException instead.
    if (len < 0) throw IOException("Invalid message length: $len")
    val json = JSONObject(String(this.readByteArray(ByteArray(len))))

    return json.getInt("type") to json
}
/**
 * Writes the length of the JSON bytes, then the bytes.
 * @see [OutputStream.write]
 */
@Throws(IOException::class)
fun OutputStream.writeMsgJson(json: JSONObject) {
    val bytes = json.toString().toByteArray()

    // The prefix counts encoded bytes, not characters, so text with multi-byte characters still
    // reads back whole.
    this.write(bytes.size.toByteArray())
    this.write(bytes)
}
