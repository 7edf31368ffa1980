/*
 * Holds nullable message and file transfer slots plus an optional factory that builds a Transfer1.
 */
package com.quavitia.tools.file.share.core.transfer

class TestTransferManager {
    var msgSend:TestTransfer<String>?=null

    var msgReceive:TestTransfer<String>? = null

    var fileSend:TestTransfer<TransferStream>? = null

    var fileReceive:TestTransfer<TransferStream>? = null

    var connectHelper:(()->Transfer1)?=null

    /**
     * Always calls stopConnect first; the factory runs only when connectHelper is non-null.
     */
    fun reConnect(){
        stopConnect()

        connectHelper?.let {
            val transfer = it()
        }
    }

    fun addFilTransfer(){

    }

    fun sendMsg(){

    }

    fun stopConnect(){

    }

    companion object{
        fun createManagerTcp(){

        }

        fun createManagerUdp(){

        }
    }
}
