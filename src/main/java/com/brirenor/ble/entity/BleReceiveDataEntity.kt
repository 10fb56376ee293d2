/*
 * Collects the bytes a device sends back: the payload so far, the list of received pieces, the
 * index and bytes of the newest piece, and a finished flag. Every field is mutable and has a
 * default, so an empty instance can be created and filled in step by step. Byte arrays are
 * compared and hashed by content, and toString prints them as hex.
 */
package com.brirenor.ble.entity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.brirenor.tools.data.ByteUtils

/**
 * 接收设备返回数据的实体类
 * @property allData ByteArray 接收的所有数据
 * @property allDataList ArrayList<ByteArray> 接收的数据集合
 * @property index Int 当前新返回数据的序号
 * @property indexData ByteArray
 * @property receiveFinish Boolean 是否接收完成
 */
data class BleReceiveDataEntity(
    var allData: ByteArray = ByteArray(0),
    var allDataList: ArrayList<ByteArray> = ArrayList(),
    var index: Int = 0,
    var indexData: ByteArray = ByteArray(0),
    var receiveFinish: Boolean = false
) {
    /**
     * allDataList is left out of equality, so two instances with the same combined bytes but
     * different piece lists compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleReceiveDataEntity

        if (!allData.contentEquals(other.allData)) return false
        if (index != other.index) return false
        if (!indexData.contentEquals(other.indexData)) return false
        if (receiveFinish != other.receiveFinish) return false

        return true
    }

    /**
     * Mixes the same four fields as equals, using the usual 31 multiplier, so equal instances
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = allData.contentHashCode()
        result = 31 * result + index
        result = 31 * result + indexData.contentHashCode()
        result = 31 * result + receiveFinish.hashCode()
        return result
    }

    override fun toString(): String {
        return JSON.toJSONString(
            this,
            ValueFilter { _, name, value ->
                return@ValueFilter when (name) {
                    "allData", "indexData" -> {
                        ByteUtils.parseBytesToHexStringDefault(value as ByteArray?) ?: ""
                    }
                    "allDataList" -> {
                        // Each piece is followed by a comma, so pieces p1 and p2 print as [p1,p2,]
                        // and an empty list prints as [].
                        val stringBuilder = StringBuilder()
                        stringBuilder.append("[")
                        (value as ArrayList<ByteArray>).forEach {
                            stringBuilder.append(ByteUtils.parseBytesToHexStringDefault(it))
                            stringBuilder.append(",")
                        }
                        stringBuilder.append("]")
                        stringBuilder.toString()
                    }
                    else -> {
                        // index and receiveFinish pass through unchanged and are written as a JSON
                        // number and a boolean.
                        value
                    }
                }
            },
            SerializerFeature.IgnoreNonFieldGetter,
            SerializerFeature.WriteClassName,
            SerializerFeature.PrettyFormat
        )
    }
}
