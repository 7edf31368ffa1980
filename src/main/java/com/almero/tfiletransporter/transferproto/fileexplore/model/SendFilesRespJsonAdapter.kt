/*
 * Converts a SendFilesResp to and from a JSON object whose only field is the integer bufferSize.
 * Reading hands each matched value to the Moshi Int adapter and builds the object only after the
 * whole JSON object is consumed, so a missing key is caught at the end; writing emits the same
 * single field.
 */
package com.almero.tfiletransporter.transferproto.fileexplore.model

import jsonutil.AppOpenAdsRule
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SendFilesRespJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SendFilesResp>() {

    private val options: JsonReader.Options = JsonReader.Options.of("bufferSize")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "bufferSize")

    override fun toString(): String = "GeneratedJsonAdapter(SendFilesResp)"

    override fun fromJson(reader: JsonReader): SendFilesResp {
        var bufferSize: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the index into options (0 for bufferSize) or -1 for any other name,
            // so unknown fields are skipped rather than rejected, and a repeated bufferSize key
            // overwrites the earlier value.
            when (reader.selectName(this.options)) {
                0 -> bufferSize = this.intAdapter.fromJson(reader) ?:
                        throw AppOpenAdsRule.unexpectedNull("bufferSize", "bufferSize", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SendFilesResp(
            bufferSize = bufferSize ?: throw AppOpenAdsRule.missingProperty("bufferSize", "bufferSize", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value_: SendFilesResp?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("bufferSize")
        this.intAdapter.toJson(writer, value_.bufferSize)
        writer.endObject()
    }
}
