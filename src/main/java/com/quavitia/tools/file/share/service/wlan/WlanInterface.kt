/*
 * Callbacks a SendWlanService listener can receive; each has an empty default, so implementers
 * override only what they need.
 */
package com.quavitia.tools.file.share.service.wlan

import com.quavitia.tools.file.share.core.scan.P2PInfo

interface WlanInterface {

    fun onSelfDevice(device: P2PInfo){
    }

    fun connect(){}

    fun disConnectDevice(mac:String){

    }
    fun connectSocket(info: P2PInfo){

    }
    fun deviceList(devices:Collection<P2PInfo>){
    }
}
