/*
 * Holds one peer's address, names, icon and instance name, and converts it either to compact
 * QR-code JSON through a shared Gson or to a string map. The JSON uses keys a to e from
 * SerializedName, while toHashMap and mapToP2PInfo use a, b, d, e and f, so each form must be read
 * back by its own method.
 */
package com.quavitia.tools.file.share.core.scan

import android.net.Network
import android.net.wifi.p2p.WifiP2pDevice

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.quavitia.tools.file.share.helper.HeadIconH

import java.io.Serializable

import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * When userName or userIcon is omitted, its default calls HeadIconH with
 * AbstractApplication.getApplication() at each construction.
 */
@Keep
data class P2PInfo(
    @SerializedName("a")
    var deviceAddress: String = WlanConstants.D_MAC,
    @SerializedName("b")
    var deviceName: String = "",
    @SerializedName("c")
    var userName: String = HeadIconH.getName(AbstractApplication.getApplication()),
    @SerializedName("d")
    var userIcon: String = HeadIconH.getDefault(AbstractApplication.getApplication()),
    @SerializedName("e")
    var instanceName: String = ""
) : Serializable {

    companion object {
        var gson: Gson

        init {
            val builder = GsonBuilder()
            builder.disableHtmlEscaping()
            gson = builder.create()
        }

        /**
         * A missing key becomes an empty string, not the constructor default. Arguments are
         * positional, so key d fills userName, e fills userIcon and f fills instanceName.
         */
        fun mapToP2PInfo(map: Map<String, String>): P2PInfo {
            return P2PInfo(
                map["a"] ?: "",
                map["b"] ?: "",
                map.get("d") ?: "",
                map.get("e") ?: "",
                map["f"] ?: ""
            )
        }


        /**
         * Any parse exception yields null, and Gson also returns null for empty input.
         */
        fun String.qrCodeToP2PInfo(): P2PInfo? {
            var result: P2PInfo? = null
            try {
                result = gson.fromJson(this, P2PInfo::class.java)
            } catch (e: java.lang.Exception) {
                // Malformed input yields null
            }

            return result
        }

        /**
         * An empty string signals that serialization failed.
         */
        fun P2PInfo.toQrCode(): String {
            var result = ""
            try {
                result = gson.toJson(this)
            } catch (e: Exception) {
                e.printStackTrace()
                result = ""
            }
            return result
        }
    }

    /**
     * device and network are declared outside the constructor. They are left out of equals,
     * hashCode, copy and toHashMap, and, being transient, out of the QR JSON and Java
     * serialization (neither class is Serializable).
     */
    @Transient
    var device: WifiP2pDevice? = null

    @Transient
    var network: Network? = null

    fun toHashMap(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result["a"] = this.deviceAddress
        result["b"] = this.deviceName
        result["d"] = this.userName
        result["e"] = this.userIcon

        result["f"] = this.instanceName

        return result
    }
}
