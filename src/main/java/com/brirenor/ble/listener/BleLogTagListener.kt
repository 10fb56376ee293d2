/*
 * Supplies the prefix a BLE task puts before its log tags.
 */
package com.brirenor.ble.listener

interface BleLogTagListener {
    fun getLogTagPrefix(): String
}
