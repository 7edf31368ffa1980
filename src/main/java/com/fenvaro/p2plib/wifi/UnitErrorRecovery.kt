/*
 * Maps any Throwable to a Single that emits Unit, so the error is swallowed.
 */
package com.fenvaro.p2plib.wifi

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function

private val UnitErrorRecovery = Function<Throwable, SingleSource<out Unit>> {
    Single.just(Unit)
}
