/*
 * Supplies the settings a BLE connection task reads: task type, receive and connect timeouts,
 * UUIDs, whether and to what size to request MTU, and whether writes may skip responses.
 */
package com.brirenor.ble.listener

import com.brirenor.ble.entity.BleTaskType
import com.brirenor.ble.entity.BleUUIDEntity

interface BleConnectParamListener {
    fun getBleTaskType(): BleTaskType

    fun getReceiveDataTimeoutInterval(): Long

    /**
     * 命令执行后，多少秒无返回才视为回调结束
     */
    fun getReceiveDataFinishTimeoutInterval(): Long

    /**
     * 连接超时时间 ，当连接时间超过该时长后，则视为连接失败，停止连接，并释放资源。如果为0，则不设置超时
     */
    fun getConnectTimeoutInterval(): Long

    /**
     * 任务执行结束回调
     */
    fun getTaskFinishCallback(): ((Boolean) -> Unit) -> Unit

    fun getBleUUIDEntity(): BleUUIDEntity

    /**
     * 是否允许调用requestMtu改变mtu大小
     */
    fun enalbeRequestMtu(): Boolean

    fun getTargetMtuSize(): Int

    /**
     * 是否允许WRITE_NO_RESPONSE写
     */
    fun enableWriteTypeNoResponse(): Boolean
}
