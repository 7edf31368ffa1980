/*
 * Maps any Throwable to a Single that emits Unit, so the error is replaced by a normal value.
 */
package com.fenvaro.p2plib.wifi

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function

private val AnyErrorRecovery = Function<Throwable, SingleSource<out Any>> {
    Single.just(Unit)
}
