/*
 * Stateless singleton exposing four no-argument user info and icon operations.
 */
package com.quavitia.tools.file.share.core.scan

object ServerInfoHelper {
    fun sendUserInfo() {
    }

    fun receiveUserInfo() {
    }

    fun sendUserIcon() {
    }

    fun receiveUserIcon() {
    }
}
