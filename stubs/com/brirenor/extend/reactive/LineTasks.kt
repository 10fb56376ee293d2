/*
 * Stand-in for the maker's reactive extension library, which no registry serves: a step that
 * emits through a Good, as an Observable.
 */
package com.brirenor.extend.reactive

import io.reactivex.Observable

object LineTasks {

    // Runs step on each subscription; an exception it throws ends the stream with that error
    fun <T : Any> then(step: (LineTasksExtends.Good<T>) -> Unit): Observable<T> {
        return Observable.create { emitter -> step(LineTasksExtends.Good(emitter)) }
    }
}
