/*
 * Contract for validating an analyzer's data, emitting an integer result reactively.
 */
package com.brirenor.ble.core

import io.reactivex.Observable

interface BleDataChecker {

    //校验数据
    fun check(analyzer:BleDataAnalyzer):Observable<Int>
}
