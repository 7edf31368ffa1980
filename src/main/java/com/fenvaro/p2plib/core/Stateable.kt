package com.fenvaro.p2plib.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext

import vb.g0_2
import vb.p0_2
import vb.a_2

import io.reactivex.rxjava3.subjects.c_2

/**
 * A type which exposes a State that can be subscribed to, and allows
 * state transformations through [updateState].
 */
interface Stateable<State : Any> {

    /** The subject holding the current state. */
    val stateStore: c_2<State>

    /** The state to observe. */
    val state: g0_2<State>
        get() = stateStore

    /**
     * Runs [handler] on the main dispatcher for the state updates.
     * The returned Completable emits no values.
     */
    fun CoroutineScope.render(
        handler: suspend (state: State) -> Unit
    ): a_2 = state.W1().B6 {
        // The switch to the main dispatcher lets the handler touch UI whatever thread emitted the
        // state; the Single completes once the handler returns.
        rxSingle { withContext(Dispatchers.Main) { handler(it) } }
    }.y3()

    /**
     * Maps the state with [mapper] and runs [handler] on the main dispatcher
     * for the mapped values.
     */
    fun <T : Any> CoroutineScope.render(
        mapper: (State) -> T,
        handler: (suspend (mappedState: T) -> Unit)
    ): a_2 =
        state
            .X3(mapper)
            .W1().B6 {
                // Only the mapped value reaches the handler, which runs on the main dispatcher
                // like the unmapped overload.
                rxSingle { withContext(Dispatchers.Main) { handler(it) } }
            }
            .y3()


    /** Allows updating the state. */
    fun updateState(
        newState: (State) -> State
    ): p0_2<State> = stateStore
        .v2()
        .P0(newState)
        .m0 {
            // Writes the computed state back to the subject so every state subscriber sees it.
            stateStore.onNext(it)
        }

    /** Updates the state, ignoring the resulting value. */
    fun updateStateAndComplete(newState: (State) -> State): a_2 =
        updateState(newState).M0()
}
