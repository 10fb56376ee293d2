/*
 * Runs one BLE GATT session from link-up until it is ready, and reports every outcome through the
 * single emitter gattGood. Success values are pairs tagged 1 (ready, carrying the session entity),
 * 2 (bytes just written) or 3 (bytes received); failures are BleException values. Each stage
 * starts only from the system callback before it: connection, then service discovery, then the
 * notification descriptor write, then the optional MTU exchange. The shared BleGattEntity gathers
 * the gatt, the write characteristic, the MTU and the flags along the way, and its connectedTime
 * stays 0 until a flow completes. Nearly every failure path disconnects through BleManager before
 * it emits its error.
 */
package com.brirenor.ble.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.text.TextUtils

import com.brirenor.ble.entity.BleGattEntity
import com.brirenor.ble.entity.BleUUIDEntity
import com.brirenor.extend.reactive.LineTasksExtends
import com.brirenor.extend.reactive.RxUtils
import com.brirenor.log.LogManager
import com.brirenor.tools.data.ByteUtils

import java.lang.reflect.Method

/**
 * The missing-permission lint check is turned off for the whole class, so the caller must hold the
 * Bluetooth connect permission before any gatt call made here can run.
 */
@SuppressLint("MissingPermission")
class BleGattCallback(
    private val bleUUIDEntity: BleUUIDEntity,
    private val needWrite: Boolean = false,//是否需要发送数据
    private val needNotification: Boolean = false,//是否需要打开通知
    private val requestMtu: Boolean = false//是否协商mtu
) :
    BluetoothGattCallback() {
    /**
     * Log tag used by logd and loge.
     */
    private val tagName = BleGattCallback::class.java.simpleName

    //蓝牙操作过程中的参数，直到蓝牙gatt操作流程结束
    private val bleGattEntity = BleGattEntity()
    /**
     * Must be assigned before the gatt is connected with this callback, because every callback
     * path uses it. An earlier callback throws UninitializedPropertyAccessException. The first
     * value in each pair tells the subscriber what kind of event the second value is.
     */
    private lateinit var gattGood: LineTasksExtends.Good<Pair<Int, Any>>
    fun setGattGood(good: LineTasksExtends.Good<Pair<Int, Any>>) { gattGood = good }


    //蓝牙状态变化
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        logd("onConnectionStateChange,gatt=$gatt,status=${status},newState=${newState}")
        // With a null gatt, an error is emitted only while no flow has completed (connectedTime
        // still 0). After that, the event is just logged and dropped.
        if (gatt == null) {
            loge("gatt为空")
            if (bleGattEntity.connectedTime == 0L) {
                gattGood.onError(BleException(BleException.ErrorCode.ErrorWhenConnectting))
            }
            return
        }

        // Only a GATT_SUCCESS status is dispatched by newState. Any other status goes to the
        // cleanup branch at the end, whatever newState is.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {//连接成功
                    // The entity records the live gatt and this callback, then goes into
                    // BleManager's shared list so other code can reach the session.
                    bleGattEntity.bluetoothGatt = gatt
                    bleGattEntity.bleGattCallback = this
                    BleManager.getBleGattEntityList().add(bleGattEntity)
                    logd("已连接")
                    // When neither writing nor notification is needed, there is nothing to
                    // validate, so the flow ends here without service discovery.
                    if (!needWrite && !needNotification) {
                        //不需要检查服务，那么连接结束
                        bleGattEntity.connectedTime = System.currentTimeMillis()
                        gattGood.onNext(Pair(1, bleGattEntity))
                        return
                    }
                    //需要检查服务
                    val action = {
                        logd("开始找服务")
                        if (gatt.discoverServices()) {//去找服务
                            logd("找服务返回成功")
                        } else {
                            loge("找服务返回失败，重新连接")
                            BleManager.disconnect(gatt)
                            gattGood.onError(BleException(BleException.ErrorCode.FindServiceFail))
                        }
                    }
                    //三星SM-A5460手机延迟找服务
                    if (Build.BRAND == "samsung" && Build.MODEL == "SM-A5460") {
                        logd("延迟100ms再开始找服务")
                        RxUtils.runDelayed(100L) {
                            action.invoke()
                        }
                    } else {
                        action.invoke()
                    }
                }

                BluetoothProfile.STATE_CONNECTING -> {//连接中
                    logd("正在连接")
                }

                BluetoothProfile.STATE_DISCONNECTING -> {//断开中
                    logd("正在断开")
                }

                BluetoothProfile.STATE_DISCONNECTED -> {//断开连接
                    logd("已断开")
                    // A disconnect is reported as error 32 even if the flow had already completed
                    // earlier.
                    BleManager.disconnect(gatt)
                    gattGood.onError(BleException(BleException.ErrorCode.DisconnetedWhenConnectting))

                }

                else -> {//未知状态
                    loge("未知状态")
                    BleManager.disconnect(gatt)
                    gattGood.onError(BleException(BleException.ErrorCode.ErrorWhenConnectting))
                }
            }
        } else {
            //断开连接并返回错误
            loge("收到蓝牙底层协议栈异常消息,gatt=$gatt,status=${status},newState=${newState},bleGattEntity:${bleGattEntity},bleGattEntity.connectedTime:${bleGattEntity.connectedTime}")
            logd("反射清除蓝牙缓存，断开并关闭gatt连接，延迟2000ms后重连")
            //清除手机蓝牙内部的缓存
            if (refreshGattCache(gatt)) {
                logd("刷新蓝牙缓存成功,gatt:$gatt")
            } else {
                loge("刷新缓存失败,gatt:$gatt")
            }
            BleManager.disconnect(gatt)
            //尚未连接成功过时延迟2000ms再返回错误
            if (bleGattEntity.connectedTime == 0L) {
                RxUtils.runDelayed(2000L) {
                    gattGood.onError(BleException(BleException.ErrorCode.ErrorWhenConnectting))
                }
            } else {
                gattGood.onError(BleException(BleException.ErrorCode.BLEERROR))
            }
        }
    }

    /**
     * 通过反射调用refresh()清除手机蓝牙内部的缓存
     */
    private fun refreshGattCache(gatt: BluetoothGatt?): Boolean {
        // Looks up the public no-argument method "refresh" on the runtime gatt class by reflection
        // and returns its Boolean result. A missing method or a failed invocation is caught,
        // logged and returned as false, and a null gatt returns false without trying.
        return if (gatt != null) {
            try {
                val refresh: Method? = gatt.javaClass.getMethod("refresh")
                refresh?.isAccessible = true
                refresh?.invoke(gatt) as Boolean
            } catch (e: Exception) {
                loge("refreshGattCache失败:${e.stackTraceToString()}")
                false
            }
        } else false
    }


    //服务发现回调，根据传入的bleUUIDEntity来进行服务筛选
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        logd("onServicesDiscovered,gatt=$gatt,status=${status}")
        // A null gatt returns without emitting anything. The status argument is never checked;
        // validation relies only on the service list.
        if (gatt == null) {
            return
        }
        // A null service list is treated as empty and fails with error 35.
        val services = gatt.services ?: emptyList()
        if (services.isEmpty()) {
            loge("服务列表为空")
            BleManager.disconnect(gatt)
            gattGood.onError(BleException(BleException.ErrorCode.ServicesIsEmpty))
            return
        }
        //打印所有服务
        services.forEach {
            logd("++++service uuid:${it}${it.uuid}")
            it.characteristics.forEach { cha ->
                logd("--------characteristics uuid:${cha}${cha.uuid}")
                cha.descriptors.forEach { des -> logd("------------descriptor uuid:${des}${des.uuid}") }
            }
        }


        //一、写数据服务是否符合预期
        if (needWrite) {
            logd("写数据服务验证")
            if (TextUtils.isEmpty(bleUUIDEntity.writeServiceUUID)) {
                loge("没有写数据的服务入参")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.WriteServiceUUIDEmpty))
                return
            }
            if (TextUtils.isEmpty(bleUUIDEntity.writeCharacteristicUUID)) {
                loge("没有写数据的特征入参")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.WriteCharacteristicUUIDEmpty))
                return
            }

            // Matching compares strings from UUID.toString(), which is the lowercase hyphenated
            // form. Configured UUIDs written in uppercase therefore never match.
            val writeSvr = services.any { it.uuid.toString() == bleUUIDEntity.writeServiceUUID }
            if (!writeSvr) {
                loge("匹配写数据的服务失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.MatchWriteServiceUUIDFail))
                return
            }

            var writeCharacteristic: BluetoothGattCharacteristic? = null

            // Walks every service with the write UUID but keeps only the first matching
            // characteristic found. The null check makes later services leave it unchanged.
            services.filter { it.uuid.toString() == bleUUIDEntity.writeServiceUUID }
                .forEach { svr ->
                    if (writeCharacteristic == null) {
                        writeCharacteristic =
                            svr.characteristics.firstOrNull { it.uuid.toString() == bleUUIDEntity.writeCharacteristicUUID }
                    }
                    return@forEach
                }
            logd("写数据特征:${writeCharacteristic}")
            if (writeCharacteristic == null) {
                loge("匹配写数据的特征失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.MatchWriteCharacteristicUUIDFail))
                return
            }
            val writeProperties = writeCharacteristic!!.properties
            logd("写数据特征的属性:${writeProperties}")
            //属性值与PROPERTY_WRITE(8)按位与，判断是否包含写属性
            val containWriteProperty =
                (writeProperties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            if (!containWriteProperty) {
                loge("写数据的特征属性不可写")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.WriteCharacteristicCanNotWrite))
                return
            }


            logd("写数据服务验证成功")
            //当不打开通知时，写数据验证通过即完成操作，准备数据发送
            bleGattEntity.bluetoothGattCharacteristicForWrite = writeCharacteristic
            if (!needNotification) {
                bleGattEntity.connectedTime = System.currentTimeMillis()
                gattGood.onNext(Pair(1, bleGattEntity))
                return
            }
        }

        //二、通知服务是否符合预期
        if (needNotification) {
            logd("通知服务验证")
            if (TextUtils.isEmpty(bleUUIDEntity.notificationServiceUUID)) {
                loge("没有通知的服务入参")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.NotificationServiceUUIDEmpty))
                return
            }
            if (TextUtils.isEmpty(bleUUIDEntity.notificationCharacteristicUUID)) {
                loge("没有通知的特征入参")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.NotificationCharacteristicUUIDEmpty))
                return
            }
            if (TextUtils.isEmpty(bleUUIDEntity.descriptorUUID)) {
                loge("没有通知的特征描述符入参")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.NotificationDescriptorUUIDEmpty))
                return
            }
            val notificationSvr =
                services.any { it.uuid.toString() == bleUUIDEntity.notificationServiceUUID }
            if (!notificationSvr) {
                loge("匹配通知的服务失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.MatchNotificationServiceUUIDFail))
                return
            }

            // The !! cannot fail here because the any() check above already found this service;
            // the same holds for the characteristic and descriptor lookups below.
            val notificationService =
                services.firstOrNull { it.uuid.toString() == bleUUIDEntity.notificationServiceUUID }!!
            val notificationCharacteristicList = notificationService.characteristics
            val notificationCharacteristic =
                notificationCharacteristicList.any { it.uuid.toString() == bleUUIDEntity.notificationCharacteristicUUID }
            if (!notificationCharacteristic) {
                loge("匹配通知的特征失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.MatchNotificationCharacteristicUUIDFail))
                return
            }

            val targetNotificationCharacteristic =
                notificationCharacteristicList.firstOrNull { it.uuid.toString() == bleUUIDEntity.notificationCharacteristicUUID }!!


            //查找通知特征上指定的描述符
            val notificationDescriptorList = targetNotificationCharacteristic.descriptors
            val notificationDescriptor =
                notificationDescriptorList.any { it.uuid.toString() == bleUUIDEntity.descriptorUUID }
            if (!notificationDescriptor) {
                loge("匹配通知的特征描述符失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.MatchNotificationDescriptorUUIDFail))
                return
            }
            val notifyProperty = targetNotificationCharacteristic.properties
            logd("通知特征的属性:${notifyProperty}")
            // PROPERTY_NOTIFY is 16 (0x10). For example, properties 0x12 give 0x12 and 0x10 =
            // 0x10, which passes; 0x02 gives 0, which fails with error 53.
            val containNotificationProperty = (notifyProperty and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            if (!containNotificationProperty) {
                loge("通知的特征属性不可通知")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.NotificationCharacteristicCanNotNotify))
                return
            }
            logd("通知服务验证成功")

            logd("开始打开通知")

            val targetNotificationDescriptor =
                notificationDescriptorList.firstOrNull { it.uuid.toString() == bleUUIDEntity.descriptorUUID }!!
            //启用通知
            if (!targetNotificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                loge("启用通知时设置启用通知标记失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.DescriptorSetValueFail))
                return
            }
            //启用或禁用提供的通知上的远程通知。
            if (!gatt.setCharacteristicNotification(targetNotificationCharacteristic, true)) {
                loge("启用通知时设置特征通知开启状态失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.GattSetCharacteristicNotificationFail))
                return
            }
            if (!gatt.writeDescriptor(targetNotificationDescriptor)) {
                loge("启用通知时写描述符失败")
                BleManager.disconnect(gatt)
                gattGood.onError(BleException(BleException.ErrorCode.GattWriteDescriptorFail))
                return
            }
            // Nothing is emitted on success here. The flow goes on in onDescriptorWrite once the
            // device acknowledges the descriptor write.
            return
        }

    }

    //写特征值的回调
    @Suppress("DEPRECATION")
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        logd("onCharacteristicWrite,gatt=$gatt,status=${status},characteristic:${characteristic},written data:${ByteUtils.parseBytesToHexStringDefault(characteristic?.value)}")
        // A failed write disconnects when a gatt is present and emits error 76. A successful one
        // emits code 2 with the characteristic's current value, or an empty array if it is null.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            loge("写特征值回调失败,status:$status")
            if (gatt != null)
                BleManager.disconnect(gatt)
            gattGood.onError(BleException(BleException.ErrorCode.BluetoothGattWriteCharacteristicFail))
            return
        }
        //发送的数据
        val resultSuccess = characteristic?.value ?: ByteArray(0)
        gattGood.onNext(Pair(2, resultSuccess))
    }

    //通知特征值改变的回调
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        // The older change callback without a value parameter. Both overloads emit code 3 with the
        // characteristic's bytes, using an empty array when they are null.
        logd("onCharacteristicChanged（deprecated）,gatt=$gatt,characteristic:$characteristic,received data:${ByteUtils.parseBytesToHexStringDefault(characteristic?.value)}")
        val resultSuccess = characteristic?.value ?: ByteArray(0)
        //收到的是数据
        gattGood.onNext(Pair(3, resultSuccess))
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        logd("onCharacteristicChanged,gatt=$gatt,characteristic:$characteristic,received data:${ByteUtils.parseBytesToHexStringDefault(value)}")
        // Same result as the older overload: code 3 with the characteristic's value, or an empty
        // array.
        val resultSuccess = characteristic.value ?: ByteArray(0)
        //收到的是数据
        gattGood.onNext(Pair(3, resultSuccess))
    }

    //注册通知后descriptor写回调
    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        logd("onDescriptorWrite,gatt=$gatt,descriptor:$descriptor, status:$status")
        // A rejected descriptor write uses error 56, the same code used when writeDescriptor
        // itself returns false.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            //写入失败
            loge("打开通知失败,status:$status")
            if (gatt != null) {
                BleManager.disconnect(gatt)
            }
            gattGood.onError(BleException(BleException.ErrorCode.GattWriteDescriptorFail))
            return
        }
        logd("打开通知成功")
        // Both flags are stored before the MTU request, because onMtuChanged finishes the flow
        // only when openNotificationSuccess is true.
        bleGattEntity.requestedMtu = requestMtu
        bleGattEntity.openNotificationSuccess = true
        //看看是否需要协商mtu
        if (requestMtu) {
            // With a null gatt, the flow stops here without emitting anything.
            if (gatt == null) return
            logd("协商mtu")
            // Asks for 512 bytes; the value actually granted arrives in onMtuChanged. A false
            // return means the request was not sent and emits error 57.
            if (!gatt.requestMtu(512)) {//请求更大的mtu
                loge("协商mtu请求失败")
                gattGood.onError(BleException(BleException.ErrorCode.RequestMtuFail))
            }
        } else {
            bleGattEntity.connectedTime = System.currentTimeMillis()
            gattGood.onNext(Pair(1, bleGattEntity))
        }
    }

    //mtu改变的回调，有效传输长度为mtu减去3字节
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        logd("onMtuChanged,gatt=$gatt,mtu:$mtu, status:$status,openNotificationSuccess:${bleGattEntity.openNotificationSuccess}}")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            //协商mtu失败
            loge("协商mtu失败,status:$status")
            if (gatt != null) {
                BleManager.disconnect(gatt)
            }
            gattGood.onError(BleException(BleException.ErrorCode.RequestMtuFail))
            return
        }
        // An MTU change that arrives before notification is open is ignored. Otherwise the usable
        // payload is the MTU minus the 3-byte header; for example, a granted 247 stores mtuSize
        // 244 and completes the flow with code 1.
        if (bleGattEntity.openNotificationSuccess) {//当已打开通知时，才去判定MTU
            bleGattEntity.mtuSize = mtu - 3
            bleGattEntity.connectedTime = System.currentTimeMillis()
            gattGood.onNext(Pair(1, bleGattEntity))
            return
        }
    }

    /**
     * Both helpers send text to LogManager.ILog under this class's tag, at debug and error level
     * respectively.
     */
    private fun logd(info: String) {
        LogManager.ILog.logd(tagName, info)
    }

    private fun loge(info: String) {
        LogManager.ILog.loge(tagName, info)
    }
}
