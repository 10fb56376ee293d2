/*
 * Stand-in for the maker's reactive extension library, which no registry serves: the emitter
 * wrapper Good, and chaining one stream's items into steps or streams, one item at a time.
 */
package com.brirenor.extend.reactive

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

object LineTasksExtends {

    open class Good<T : Any>(private val emitter: ObservableEmitter<T>) {
        fun onNext(next: T) {
            emitter.onNext(next)
        }

        fun onNextComplete(next: T) {
            emitter.onNext(next)
            emitter.onComplete()
        }

        // A stream that has already ended drops the error
        fun onError(error: Throwable) {
            emitter.tryOnError(error)
        }

        fun onComplete() {
            emitter.onComplete()
        }
    }

    // One source item in a step: its value, and Good's methods for the new stream's items
    class Step<S, T : Any>(val value: S, emitter: ObservableEmitter<T>) : Good<T>(emitter)

    // Each item's step finishes before the next item's step starts
    fun <S, T : Any> then(source: Observable<S>, step: (Step<S, T>) -> Unit): Observable<T> {
        return source.concatMap { value -> Observable.create<T> { step(Step(value, it)) } }
    }

    fun <S, T> thenObservable(source: Observable<S>, next: (S) -> Observable<T>): Observable<T> {
        return source.concatMap { next(it) }
    }

    @JvmName("thenObservableOf")
    fun <S, T> Observable<S>.thenObservable(next: (S) -> Observable<T>): Observable<T> {
        return thenObservable(this, next)
    }
}
