/*
 * Generic transfer base; manager is lateinit, so reading it before assignment throws.
 */
package com.quavitia.tools.file.share.core.transfer

abstract class TestTransfer<T:Any> {
    lateinit var manager:TestTransferManager

    fun setStream(){

    }

    fun connectError(){

    }

    fun stopIt(){

    }
}
