/*
 * Holds a state in a subject supplied by the implementer and offers read, update and render
 * helpers on top of it. Updates take the first state the subject delivers, apply a function, and
 * push the result back. Render pipelines skip repeated states and run a suspend handler on the
 * main dispatcher.
 */
package com.almero.tadapter.core

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.Subject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext

interface Stateable<State : Any> {
    fun getStateStore(): Subject<State>

    fun getState(): Observable<State> {
        return getStateStore()
    }
    fun updateState(newState: (State) -> State): Single<State> {
        // Needs the subject to hand a current value to new subscribers; if it completes empty, the
        // Single fails with NoSuchElementException. Nothing runs until subscribed.
        return getStateStore().firstOrError().map { newState(it) }
            .doOnSuccess { state -> getStateStore().onNext(state) }
    }

    fun updateStateIgnored(newState: (State) -> State): Completable {
        return updateState(newState).ignoreElement()
    }

    fun CoroutineScope.render(handler: suspend (State) -> Unit): Completable {
        return getState()
            .distinctUntilChanged()
            .switchMapSingle {
                // Runs the handler on the main dispatcher for each distinct state.
                rxSingle {
                    withContext(Dispatchers.Main) {
                        handler(it)
                    }
                }
            }.ignoreElements()
    }

    fun <T> CoroutineScope.render(mapper: (State) -> T, handler: suspend (T) -> Unit): Completable {
        return getState()
            .map {
                mapper(it)
            }
            .distinctUntilChanged()
            .switchMapSingle {
                rxSingle {
                    withContext(Dispatchers.Main) {
                        handler(it)
                    }
                }
            }.ignoreElements()
    }
}
