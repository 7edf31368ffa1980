/*
 * Factory that creates a new coroutine Mutex in the unlocked state.
 */
package com.fenvaro.p2plib.wifi

import kotlinx.coroutines.sync.Mutex

private val fileTransferMutexInit: () -> Mutex = { Mutex(false) }
