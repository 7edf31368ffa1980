/*
 * Shared compile-time constants: service discovery names, three socket ports, and the default
 * deviceAddress for P2PInfo.
 */
package com.quavitia.tools.file.share.core.scan

object WlanConstants {
    const val INSTANCE_NAME = "_share_file"
    const val SERVICE_TYPE = "_presence._tcp"
    const val MSG_PORT = 15811
    const val FILE_PORT = 15710
    const val USER_PORT = 15912
    const val D_MAC = "02:00:00:00:00:00"
}
