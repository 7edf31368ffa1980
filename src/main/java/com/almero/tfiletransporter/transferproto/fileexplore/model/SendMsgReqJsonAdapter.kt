/*
 * Converts a SendMsgReq to and from a JSON object with a long sendTime and a string msg. Each
 * field is read through its own Moshi adapter into a nullable local, in whatever order the keys
 * arrive. The data class is constructed only after the object closes, so both keys are required
 * regardless of position.
 */
package com.almero.tfiletransporter.transferproto.fileexplore.model

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SendMsgReqJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SendMsgReq>() {

    private val options: JsonReader.Options = JsonReader.Options.of("sendTime", "msg")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "sendTime")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "msg")

    override fun toString(): String = "GeneratedJsonAdapter(SendMsgReq)"

    override fun fromJson(reader: JsonReader): SendMsgReq {
        var sendTime: Long? = null
        var msg: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indices 0 and 1 follow the order of names in options; -1 means an unrecognised key,
            // whose name and value are both skipped.
            when (reader.selectName(this.options)) {
                0 -> sendTime = this.longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("sendTime", "sendTime", reader)
                1 -> msg = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("msg", "msg", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, which throws here; for example
        // {"msg":"hi"} fails on sendTime.
        return SendMsgReq(
            sendTime = sendTime ?: throw Util.missingProperty("sendTime", "sendTime",
                reader),
            msg = msg ?: throw Util.missingProperty("msg", "msg", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value_: SendMsgReq?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("sendTime")
        this.longAdapter.toJson(writer, value_.sendTime)
        writer.name("msg")
        this.stringAdapter.toJson(writer, value_.msg)
        writer.endObject()
    }
}
