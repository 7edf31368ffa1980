/*
 * Function object that yields a fresh atomic holder for a speed calculator, initially null.
 */
package com.fenvaro.p2plib.wifi

import com.almero.tfiletransporter.transferproto.filetransfer.SpeedCalculator
import java.util.concurrent.atomic.AtomicReference

object SendSpeedCalculatorProvider :
    () -> AtomicReference<SpeedCalculator?> {
    override operator fun invoke(): AtomicReference<SpeedCalculator?> {
        // A new holder each call, so callers never share one.
        return AtomicReference<SpeedCalculator?>(null)
    }
}
