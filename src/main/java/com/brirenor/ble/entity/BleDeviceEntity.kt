/*
 * Holds one scan result: the device, its signal strength, the raw advertisement bytes and when it
 * was seen. Equality and hashing use the device alone, so repeated sightings of the same device
 * collapse into one entry in sets and maps. Its toString prints fastjson JSON with the
 * advertisement as a hex string and the device as its name and address.
 */
package com.brirenor.ble.entity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.brirenor.tools.data.ByteUtils

/**
 * Description :BLE 扫描到的设备及广播信息
 */
data class BleDeviceEntity(
    val device: BluetoothDevice, //设备
    val rssi: Int, //信号强度
    val scanRecord: ByteArray, //广播数据
    val scanTime: Long//扫描到的时间
) {
    /**
     * rssi, scanRecord and scanTime are ignored here, so two results that differ only in signal or
     * time compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleDeviceEntity

        if (device != other.device) return false

        return true
    }

    // Equality is by device only, so the hash must depend on the device only
    override fun hashCode(): Int {
        return device.hashCode()
    }

    @SuppressLint("MissingPermission")
    override fun toString(): String {
        return JSON.toJSONString(
            this,
            ValueFilter { _, name, value ->
                when (name) {
                    "scanRecord" -> {
                        // If the hex conversion yields null, the field is written as an empty
                        // string instead.
                        return@ValueFilter ByteUtils.parseBytesToHexStringDefault(value as ByteArray?)
                            ?: ""
                    }
                    "device" -> {
                        val device = value as BluetoothDevice
                        // Reading the name needs the Bluetooth connect permission on newer
                        // Android; the annotation above only silences the lint check.
                        return@ValueFilter "${device.name} ${device.address}"
                    }
                    else -> {
                        return@ValueFilter value
                    }
                }
            },
            SerializerFeature.IgnoreNonFieldGetter,
            SerializerFeature.WriteClassName,
            SerializerFeature.PrettyFormat
        )
    }
}
