/*
 * Holds the settings for a BLE scan: an optional device filter, a scan period, a number of scan
 * attempts, whether to stop at the first match, whether to filter out repeats, and a cache time
 * for scanned devices. toString renders these settings as pretty-printed fastjson output that
 * includes the class name.
 */
package com.brirenor.ble.entity

import android.bluetooth.BluetoothDevice
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter

/**
 * scanedDeviceCacheTime defaults to 3 * 60 * 1000 = 180000.
 */
data class BleScanEntity(
    // 默认是null 表示过滤 所有的设备
    var bleScanFilter: ((BluetoothDevice, Int, ByteArray?) -> Boolean)? = null,
    /**
     * 自动超时停止扫描时间
     */
    var scanPeriodTime: Long = 10_000L,
    /**
     * 扫描次数多少次
     */
    var maxScanCount :Int =3,
    /**
     * 是否找到一次就返回
     */
    var foundTargetDeviceReturnIm:Boolean=true,
    /**
     * 是否需要重复过滤数据
     */
    var filterRepeatFlag:Boolean = true,
    var scanedDeviceCacheTime:Long = 3 * 60L * 1_000L
) {

    override fun toString(): String {
        return JSON.toJSONString(this, object : ValueFilter {
            override fun process(`object`: Any, name: String, value: Any?): Any? {
                return when (name) {
                    "bleScanFilter" -> {
                        // The filter is a Kotlin function value, so it is printed as its toString
                        // text instead of being serialized field by field.
                        value.toString()
                    }
                    else -> {
                        value
                    }
                }
            }
        }, SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.PrettyFormat)
    }
}
