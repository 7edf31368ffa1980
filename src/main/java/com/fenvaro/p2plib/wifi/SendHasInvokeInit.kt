/*
 * Factory that creates a new AtomicBoolean set to false on each call.
 */
package com.fenvaro.p2plib.wifi

import java.util.concurrent.atomic.AtomicBoolean

private val sendHasInvokeInit: () -> AtomicBoolean = { AtomicBoolean(false) }
