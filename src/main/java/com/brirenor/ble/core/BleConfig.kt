/*
 * Holds one app-wide, mutable BLE data source setting, LOCAL by default.
 */
package com.brirenor.ble.core

import com.brirenor.ble.entity.BleDataSource

object BleConfig {
    var bleDataSource: BleDataSource = BleDataSource.LOCAL
}
