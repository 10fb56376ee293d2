/*
 * Holds the state of writing one BLE payload in packages: the whole data, the package count, the
 * current index, the index bytes and a done flag. Equality, hashing and printing treat its byte
 * arrays by content.
 */
package com.brirenor.ble.entity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.serializer.ValueFilter
import com.brirenor.tools.data.ByteUtils

data class BleWriteDataEntity(
    //整个包数据
    var allData: ByteArray = byteArrayOf(),
    //数据总包数
    var totalPackageCount: Int = 0,
    //对应下标
    var index: Int = 0,
    //索引或包标
    var indexData: ByteArray = byteArrayOf(),
    //是否已写完
    var writeFinish: Boolean = false
)  {
    /**
     * Arrays are compared with contentEquals, because the data class default would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleWriteDataEntity

        if (!allData.contentEquals(other.allData)) return false
        if (totalPackageCount != other.totalPackageCount) return false
        if (index != other.index) return false
        if (!indexData.contentEquals(other.indexData)) return false
        if (writeFinish != other.writeFinish) return false

        return true
    }

    /**
     * Hashes the arrays by content, so entities that are equal under equals also hash alike.
     */
    override fun hashCode(): Int {
        var result = allData.contentHashCode()
        result = 31 * result + totalPackageCount
        result = 31 * result + index
        result = 31 * result + indexData.contentHashCode()
        result = 31 * result + writeFinish.hashCode()
        return result
    }

    override fun toString(): String {
        // 字节数组字段以十六进制字符串输出
        return JSON.toJSONString(this,
            object : ValueFilter {
                override fun process(obj: Any, name: String, value: Any): Any {
                    // Only the two byte-array fields become hex text, and a null conversion result
                    // prints as an empty string; other values pass through unchanged.
                    return if (listOf("allData", "indexData").contains(name))
                        ByteUtils.parseBytesToHexStringDefault(value as ByteArray) ?: ""
                    else
                        value
                }

            }, SerializerFeature.IgnoreNonFieldGetter,
            SerializerFeature.WriteClassName, SerializerFeature.PrettyFormat
       )
    }
}
