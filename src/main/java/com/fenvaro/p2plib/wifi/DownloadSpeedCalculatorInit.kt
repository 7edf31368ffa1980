/*
 * Factory that creates a new AtomicReference to a SpeedCalculator, starting as null, on each call.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import java.util.concurrent.atomic.AtomicReference

private val downloadSpeedCalculatorInit: () -> AtomicReference<SpeedCalculator?> = { AtomicReference(null)}
