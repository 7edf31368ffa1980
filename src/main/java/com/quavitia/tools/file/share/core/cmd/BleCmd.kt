/*
 * Shared constants: the name prefix that marks peer devices and the RFCOMM service UUID for the
 * message channel.
 */
package com.quavitia.tools.file.share.core.cmd

import java.util.UUID

const val MARK = "Share#_"
val msgUUID: UUID = UUID.fromString("00001107-0000-1000-8000-00805F9B34FB")
