/*
 * Carries the UUID strings for writing, for notifications and for the descriptor, each empty by
 * default. toString defers to BaseDataEntity.
 */
package com.brirenor.ble.entity

data class BleUUIDEntity(
    val writeServiceUUID: String = "",
    val writeCharacteristicUUID: String = "",
    val notificationServiceUUID: String = "",
    val notificationCharacteristicUUID: String = "",
    val descriptorUUID: String = ""
) : BaseDataEntity() {

    override fun toString(): String {
        return super.toString()
    }
}
