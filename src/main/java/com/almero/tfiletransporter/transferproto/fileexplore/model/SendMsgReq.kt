/*
 * Message request holding text and its send time, serialised by SendMsgReqJsonAdapter.
 */
package com.almero.tfiletransporter.transferproto.fileexplore.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class SendMsgReq(val sendTime: Long, val msg: String)
