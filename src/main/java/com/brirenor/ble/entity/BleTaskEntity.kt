/*
 * Pairs a receive-data entity with a write-data entity and an Int task type, which defaults to -1.
 * toString builds fastjson output that turns raw bytes into readable hex.
 */
package com.brirenor.ble.entity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.brirenor.tools.data.ByteUtils

data class BleTaskEntity(
    var bleReceiveDataEntity: BleReceiveDataEntity = BleReceiveDataEntity(),
    var bleWriteDataEntity: BleWriteDataEntity = BleWriteDataEntity(),
    var currentTastType: Int = -1,

) {
    override fun toString(): String {
        return JSON.toJSONString(this, object : ValueFilter {
            override fun process(`object`: Any, name: String, value: Any): Any {
                return when (name) {
                    "allData","indexData"->{
                        // This assumes the allData and indexData values are ByteArray, or the cast
                        // throws. A null hex result becomes an empty string.
                        ByteUtils.parseBytesToHexStringDefault(value as ByteArray)?:""
                    }
                    "allDataList" -> {
                        // The allDataList value must be an ArrayList whose elements are all
                        // ByteArray.
                        val stringBuilder= StringBuilder()
                        stringBuilder.append("[")
                        (value as ArrayList<*>).forEach {bt->
                            stringBuilder.append(ByteUtils.parseBytesToHexStringDefault(bt as ByteArray))
                            // A comma follows every element, so two arrays print as "[x,y,]" and
                            // an empty list prints as "[]".
                            stringBuilder.append(",")
                        }
                        stringBuilder.append("]")
                        stringBuilder.toString()
                    }
                    else -> {
                        // Properties with any other name are passed through unchanged.
                        value
                    }
                }
            }
        }, SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.PrettyFormat)
    }
}
