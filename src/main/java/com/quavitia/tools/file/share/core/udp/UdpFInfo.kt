/*
 * Immutable value holder pairing a Long size with an Int number.
 */
package com.quavitia.tools.file.share.core.udp

class UdpFInfo(val size: Long,
               val number: Int) {

}
