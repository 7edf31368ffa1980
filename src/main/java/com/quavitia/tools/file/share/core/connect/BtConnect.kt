/*
 * UUIDs shared by client and server: one identifies the message channel, the other the file
 * channel.
 */
package com.quavitia.tools.file.share.core.connect

import java.util.UUID

val msgConnectUUID: UUID = UUID.fromString("00001107-0000-1000-8000-00805F9B34FB")
val fileConnectUUID: UUID = UUID.fromString("00001106-0000-1000-8000-00805F9B34FB")
