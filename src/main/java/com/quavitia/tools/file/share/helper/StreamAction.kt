package com.quavitia.tools.file.share.helper

import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.util.log.logV
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

private const val JSON_READ_CHUNK = 8192

private fun bytesToDisplayString(bytes: ByteArray): String {
    return try {
        when (bytes.size) {
            4 -> {
                bytes.toInt().toString()
            }
            8 -> {
                bytes.toLong().toString()
            }
            else -> {
                String(bytes)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    } ?: "error"
}


fun InputStream.getJson(): JSONObject {
    val jsonByteSize = readByteArray(TransferInterface.temp4).toInt()
    if (jsonByteSize < 0) {
        throw IOException("getJson invalid size $jsonByteSize")
    }
    val chunkSize = minOf(jsonByteSize, JSON_READ_CHUNK)
    val out = ByteArrayOutputStream(chunkSize)
    val buffer = ByteArray(chunkSize)
    var remaining = jsonByteSize
    while (remaining > 0) {
        val n = minOf(remaining, buffer.size)
        this.readByteArray(buffer, n)
        out.write(buffer, 0, n)
        remaining -= n
    }
    val jsonByte = out.toByteArray()
    val json = String(jsonByte)
    return JSONObject(json)
}

/**
 * InputStream是阻塞的，循环读取直到填满 size 个字节
 */
fun InputStream.readByteArray(byteArray: ByteArray, size: Int = byteArray.size): ByteArray {
    var pos = 0
    do {
        val count = this.read(byteArray, pos, size - pos)
        if (count == -1) {
            IOException("readByteArray read return -1").printStackTrace()
            logV("readByteArray read return -1 $pos ${bytesToDisplayString(byteArray)}")
            if (pos < size) {
                throw IOException("readByteArray read return -1")
            }
        } else {
            pos += count
        }
    } while (pos < size)
    return byteArray
}


fun InputStream.readByteArray2(byteArray: ByteArray, size: Int = byteArray.size): ByteArray {
    this.read(
        byteArray, 0, size
    )
    return byteArray
}

fun InputStream.skipSize(size: Long): Long {
    var pos = 0L
    do {
        val count = this.skip(size - pos)
        pos += count
    } while (pos < size)
    return pos
}

fun Int.toByteArray(): ByteArray {
    val byte = ByteArray(Int.SIZE_BYTES)
    for (index in 0 until Int.SIZE_BYTES) {
        val moveNumber = Long.SIZE_BITS - (index + 1) * Byte.SIZE_BITS
        val moved = this shr moveNumber
        byte[index] = (moved and (1 shl Byte.SIZE_BITS) - 1).toByte()
    }
    return byte
}

fun ByteArray.toInt(): Int {
    var data: Int = 0
    for (index in 0 until Int.SIZE_BYTES) {
        data = (data shl Byte.SIZE_BITS) or (this[index].toInt() and ((1 shl Byte.SIZE_BITS) - 1))
    }
    return data
}

fun ByteArray.toLong(): Long {
    var data: Long = 0
    for (index in 0 until Long.SIZE_BYTES) {
        data = (data shl Byte.SIZE_BITS) or (this[index].toLong() and ((1 shl Byte.SIZE_BITS) - 1L))
    }
    return data
}

fun Long.toByteArray(): ByteArray {
    val byte = ByteArray(Long.SIZE_BYTES)
    for (index in 0 until Long.SIZE_BYTES) {
        val moveNumber = Long.SIZE_BITS - (index + 1) * Byte.SIZE_BITS
        val moved = this shr moveNumber
        byte[index] = (moved and (1L shl Byte.SIZE_BITS) - 1L).toByte()
    }
    return byte
}
