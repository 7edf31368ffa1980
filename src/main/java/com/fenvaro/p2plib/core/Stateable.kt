package com.fenvaro.p2plib.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.Completable

import io.reactivex.rxjava3.subjects.Subject

/**
 * A type which exposes a State that can be subscribed to, and allows
 * state transformations through [updateState].
 */
interface Stateable<State : Any> {

    /** The subject holding the current state. */
    val stateStore: Subject<State>

    /** The state to observe. */
    val state: Observable<State>
        get() = stateStore

    /**
     * Runs [handler] on the main dispatcher for the state updates.
     * The returned Completable emits no values.
     */
    fun CoroutineScope.render(
        handler: suspend (state: State) -> Unit
    ): Completable = state.distinctUntilChanged().switchMapSingle {
        // The switch to the main dispatcher lets the handler touch UI whatever thread emitted the
        // state; the Single completes once the handler returns.
        rxSingle { withContext(Dispatchers.Main) { handler(it) } }
    }.ignoreElements()

    /**
     * Maps the state with [mapper] and runs [handler] on the main dispatcher
     * for the mapped values.
     */
    fun <T : Any> CoroutineScope.render(
        mapper: (State) -> T,
        handler: (suspend (mappedState: T) -> Unit)
    ): Completable =
        state
            .map(mapper)
            .distinctUntilChanged().switchMapSingle {
                // Only the mapped value reaches the handler, which runs on the main dispatcher
                // like the unmapped overload.
                rxSingle { withContext(Dispatchers.Main) { handler(it) } }
            }
            .ignoreElements()


    /** Allows updating the state. */
    fun updateState(
        newState: (State) -> State
    ): Single<State> = stateStore
        .firstOrError()
        .map(newState)
        .doOnSuccess {
            // Writes the computed state back to the subject so every state subscriber sees it.
            stateStore.onNext(it)
        }

    /** Updates the state, ignoring the resulting value. */
    fun updateStateAndComplete(newState: (State) -> State): Completable =
        updateState(newState).ignoreElement()
}
