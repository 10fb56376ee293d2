/*
 * Enumerates the task kinds, which differ in how much data each sends.
 */
package com.brirenor.ble.entity

enum class BleTaskType {
    ONLYWRITE,//只给发出去数据  只关注发出数据的结果
    SINGLE,//给下发的数据 发一条数据
    MULTI//发多条数据

}
