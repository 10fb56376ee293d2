/*
 * Two constants, LOCAL and REMOTE, that tag where BLE data comes from.
 */
package com.brirenor.ble.entity

enum class BleDataSource {
    LOCAL,
    REMOTE,
}
