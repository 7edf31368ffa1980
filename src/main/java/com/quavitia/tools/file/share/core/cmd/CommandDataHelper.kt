/*
 * Encodes and decodes the user and network handshake over raw streams, using frames that are a
 * length written by Int.toByteArray followed by UTF-8 bytes. sendServerInfo writes the IP block
 * and then the identifier and user block, and clientGetServerInfo reads them back in that same
 * order, so the write and read sequences must stay in step. User info is a JSON body with a name
 * and either a head value or a trailing JPEG thumbnail that HeadIconH saves. Identifier and info
 * lengths are checked against MAX_INFO_SIZE before their buffers are allocated.
 */
package com.quavitia.tools.file.share.core.cmd

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

import com.quavitia.tools.file.share.core.IpInfo
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.helper.HeadIconH
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.util.log.logV

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONException
import org.json.JSONObject

object CommandDataHelper {

    @Throws(IOException::class, JSONException::class)
    fun clientGetServerInfo(input: InputStream): Pair<IpInfo, User> {
        logV("clientGetServerInfo")
        // The pair is built in stream order: the IP frame comes first, then the identifier and
        // user frames.
        return receiveIpInfo(input) to receiveUserInfo4Mac(input)
    }

    @Throws(JSONException::class)
    fun dealJsonIpInfo(jsonStr: String): IpInfo {
        val jsonObj = JSONObject(jsonStr)
        val ssid = jsonObj.getString("ssid")
        val preShareKey = jsonObj.getString("prePwd")
        // Only ssid and prePwd come from the JSON, and getString throws JSONException if either is
        // absent; the other constructor arguments are fixed as an empty string and two zeros.
        val ipInfo = IpInfo("", 0, 0, ssid, preShareKey)
        jsonObj.has("serverIp")
        return ipInfo
    }

    @Throws(IOException::class, JSONException::class)
    fun receiveIpInfo(input: InputStream): IpInfo {
        // The body length is read first, then exactly that many bytes are read and decoded as
        // UTF-8.
        val bodySize = input.readByteArray(TransferInterface.temp4).toInt()
        val jsonStr = String(input.readByteArray(ByteArray(bodySize)), Charsets.UTF_8)
        logV("receiveIpInfo jsonStr = $jsonStr")
        return dealJsonIpInfo(jsonStr)
    }

    @Throws(IOException::class, JSONException::class)
    fun receiveUserInfo(mac: String, input: InputStream): User {
        val infoSize = input.readByteArray(TransferInterface.temp4).toInt()
        // Both sizes precede any payload, in the order writeUserInfo writes them: info size,
        // thumbnail size, info bytes, then thumbnail bytes.
        val thumpSize = input.readByteArray(TransferInterface.temp4).toInt()
        // An info size above MAX_INFO_SIZE ends the read with an IOException before any buffer is
        // allocated.
        if (infoSize > TransferInterface.MAX_INFO_SIZE) throw IOException("invalid info size $infoSize")
        val info = String(input.readByteArray(ByteArray(infoSize)), Charsets.UTF_8)
        logV("infoSize $infoSize, thumpSize${thumpSize}")
        logV("info $info")
        val json = JSONObject(info)
        // A positive size means JPEG bytes follow the JSON, and they are passed with mac and name
        // to HeadIconH.saveHead. For example, a thumpSize of 0 takes the JSON "head" string
        // instead.
        val url = if (thumpSize > 0) {
            HeadIconH.saveHead(mac, input, thumpSize, json.getString("name"))
        } else {
            json.getString("head")
        }
        return User(json.getString("name"), url)
    }

    @Throws(IOException::class, JSONException::class)
    fun receiveUserInfo4Mac(input: InputStream): User {
        val macSize: Int = input.readByteArray(TransferInterface.temp4).toInt()
        if (macSize > TransferInterface.MAX_INFO_SIZE) throw IOException("invalid mac size $macSize")
        // This decoded string becomes the mac argument of receiveUserInfo.
        val macS = String(input.readByteArray(ByteArray(macSize)), Charsets.UTF_8)
        return receiveUserInfo(macS, input)
    }

    @Throws(IOException::class)
    fun sendServerInfo(ctx: Context, out: OutputStream, ipInfo: IpInfo) {
        logV("sendServerInfo")
        writeIpInfo(out, ipInfo)
        writeUserInfo4Mac(ctx, out)
    }

    @Throws(IOException::class)
    fun writeIpInfo(o: OutputStream, ipInfo: IpInfo) {
        // The frame is the size from Int.toByteArray followed by the JSON bytes, which is the
        // layout receiveIpInfo reads.
        val data = ipInfo.toJson().toByteArray(Charsets.UTF_8)
        logV("writeIpInfo, ${String(data, Charsets.UTF_8)}")
        o.write(data.size.toByteArray())
        o.write(data)
    }

    @Throws(IOException::class)
    fun writeUserInfo(ctx: Context, o: OutputStream) {
        val bodyJson = JSONObject()
        bodyJson.put("name", HeadIconH.getName(ctx))
        var thumpData: ByteArray? = null
        // A default head is sent as the getDefault value inside the JSON with no thumbnail.
        // Otherwise the bitmap is compressed to JPEG at quality 100, and a null bitmap also sends
        // no thumbnail.
        if (HeadIconH.isDefault(ctx)) {
            bodyJson.put("head", HeadIconH.getDefault(ctx))
        } else {
            thumpData = HeadIconH.getHead2Bitmap(ctx)?.let {
                ByteArrayOutputStream().run {
                    it.compress(Bitmap.CompressFormat.JPEG, 100, this)
                    this.toByteArray()
                }
            }
        }
        logV("writeUserInfo $bodyJson")
        val infoData = bodyJson.toString().toByteArray(Charsets.UTF_8)
        // header
        // 保存 body 段数据大小 ,info data , thump data size
        o.write(infoData.size.toByteArray())
        // 保存缩率图数据大小
        o.write((thumpData?.size ?: 0).toByteArray())
        // data
        o.write(infoData)
        // The thumbnail is only written when present; a size of 0 tells the reader to take "head"
        // from the JSON instead.
        if (thumpData != null) {
            o.write(thumpData)
        }
    }

    fun readdMac(i: InputStream): String {
        return ""
    }

    fun writeMac(o: OutputStream, mac: String) {
    }

    @Throws(IOException::class)
    fun writeUserInfo4Mac(ctx: Context, o: OutputStream) {
        logV("writeUserInfo4")
        val mac = "02:00:00:00:00:00"
        logV("writeUserInfo4 $mac")
        // When mac equals this fixed string, the ad id from HeadIconH is used, and any exception
        // falls back to Build.PRODUCT.
        val macS = if (mac == "02:00:00:00:00:00") {
            try {
                HeadIconH.getAdId(ctx)
            } catch (e: Exception) {
                logV(e.toString())
                Build.PRODUCT
            }.toString()
        } else {
            mac
        }
        logV("writeUserInfo4 $macS")
        logV("writeUserInfo4 $macS")
        // mac
        o.write(macS.length.toByteArray())
        o.write(macS.toByteArray(Charsets.UTF_8))
        writeUserInfo(ctx, o)
    }

    @SuppressLint("HardwareIds")
    @Throws(IOException::class)
    fun writeUserInfo4MacUSER(ctx: Context, o: OutputStream) {
        // The USER_SERVER_SEND_TYPE value is written first, followed by the same frames as
        // writeUserInfo4Mac.
        o.write(TransferInterface.USER_SERVER_SEND_TYPE.toByteArray())
        writeUserInfo4Mac(ctx, o)
    }

}
