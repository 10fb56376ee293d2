/*
 * Holds the mutable state of one GATT connection: the connected server and the characteristic used
 * for writes. It also keeps flags for the MTU request and notification setup, the MTU size, the
 * connection time and a callback. Its toString writes every field as a string, with null shown as
 * "null value".
 */
package com.brirenor.ble.entity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.brirenor.ble.core.BleGattCallback

class BleGattEntity {

    /** 已连接的GATT服务端 */
    var bluetoothGatt: BluetoothGatt? = null

    /** 给设备发送数据的特征值  */
    var bluetoothGattCharacteristicForWrite: BluetoothGattCharacteristic? = null

    /** 是否已请求MTU改变  */
    var requestedMtu = false

    /** 是否已打开通知消息  */
    var openNotificationSuccess = false

    /** MTU大小 */
    var mtuSize = 20

    /**连接的时间 */
    var connectedTime: Long = 0

    var bleGattCallback: BleGattCallback? = null

    @SuppressLint("MissingPermission")
    override fun toString(): String {
        return JSON.toJSONString(this, ValueFilter { _, name, value ->
            return@ValueFilter when (name) {
                "bluetoothGattCharacteristicForWrite", "bleGattCallback" -> {
                    // The characteristic and the callback are written through their own toString
                    // rather than expanded field by field.
                    return@ValueFilter value?.toString() ?: "null value"
                }
                "bluetoothGatt" -> {
                    if (value == null)
                        return@ValueFilter "null value"
                    val gatt = value as BluetoothGatt
                    // The GATT object's own text is followed by the device address and name, so a
                    // log shows which device this connection belongs to.
                    return@ValueFilter "$gatt,${gatt.device.address},${gatt.device.name}"
                }
                else -> {
                    // Every other field, including booleans and numbers, is written as a string,
                    // so JSON readers see quoted values.
                    return@ValueFilter value?.toString() ?: "null value"
                }
            }
        }, SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.PrettyFormat)
    }
}
