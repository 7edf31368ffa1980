/*
 * Defines the compile-time port number constant shared across this library's code.
 */
package com.fenvaro.wifip2plib.common

object Constants {
    const val PORT: Int = 1995
}
