package com.fenvaro.p2plib.wifi

import kotlinx.coroutines.rx3.await

/**
 * Suspends until the update lands; only process changes, other fields are kept.
 */
suspend fun onProgressUpdate(newProgress: Long) =
    PeersSendDown.updateState2 { oldState ->
        //更新当前记录的文件传输进度
        oldState.copy(
            process = newProgress
        )
    }.await()
