/*
 * Names the target device by MAC address, with an optional scan entity.
 */
package com.brirenor.ble.listener

import com.brirenor.ble.entity.BleScanEntity

interface BleDeviceMatchListener {
    fun getMacAddress(): String

    fun getBleScanEntity(): BleScanEntity?
}
