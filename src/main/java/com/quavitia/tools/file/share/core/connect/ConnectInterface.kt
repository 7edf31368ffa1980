/*
 * Base view model for either connection side. MSG and FILE are the socket types of the two
 * channels. transferLiveData receives the connected pair, and disConnect holds a string.
 */
package com.quavitia.tools.file.share.core.connect

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

abstract class ConnectInterface<MSG,FILE>(ctx: Application) : AndroidViewModel(ctx) {

    val transferLiveData: MediatorLiveData<Pair<MSG, FILE>> = MediatorLiveData()
    val disConnect: MutableLiveData<String> = MutableLiveData()

}
