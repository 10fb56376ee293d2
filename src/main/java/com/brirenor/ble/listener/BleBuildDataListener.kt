/*
 * Lets a task build its own outgoing BLE bytes as an Observable, optionally backed by a data
 * source for auto-splitting.
 */
package com.brirenor.ble.listener

import com.brirenor.ble.entity.BleDataSource
import io.reactivex.Observable

/**
 * ble的自定义数据构建方法
 */

interface BleBuildDataListener {

    fun buildData(): Observable<ByteArray>

    /**
     * 是否启用自动分包模式，只有启用了自动分包模式的任务，bleDataSource才能被调用
     *  如果启用了自动分包模式，请实现bleDataSource接口
     */
    fun enableAutoDividePackage(): Boolean

    fun getBleDataSource(): BleDataSource
}
