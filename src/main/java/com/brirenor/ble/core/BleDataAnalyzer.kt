/*
 * Contract for parsing received bytes into a BleExtraDataAnalyzer result emitted reactively.
 */
package com.brirenor.ble.core

import io.reactivex.Observable

interface BleDataAnalyzer {

    val dataArea:ByteArray

    val allDataReceived:ByteArray

    //分析数据
    fun analysis(allDataReceived:ByteArray = ByteArray(0)):Observable<BleExtraDataAnalyzer>
}
