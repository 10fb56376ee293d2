/*
 * Gives every subclass a toString that prints its fields as pretty-printed fastjson JSON tagged
 * with the class name, skipping getters that have no backing field.
 */
package com.brirenor.ble.entity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import java.io.Serializable

open class BaseDataEntity : Serializable {
    override fun toString(): String {
        return JSON.toJSONString(
            this,
            SerializerFeature.IgnoreNonFieldGetter,
            SerializerFeature.WriteClassName,
            SerializerFeature.PrettyFormat
        )
    }
}
