/*
 * Contract for collecting device bytes, reporting completion and data through receiveListener and
 * errors through fail; checkData accepts everything by default.
 */
package com.brirenor.ble.core

/**
 * 设备数据读取接口
 */
interface BleDataReceiver {

    //检测读取的数据格式是否正确
    fun checkData(receivedData:ByteArray):Boolean{
        return true;
    }

    //连接成功读取到数据时的处理
    fun receiveData(receivedData:ByteArray,receiveListener:(complete:Boolean,receivedData:ByteArray)->Unit,fail:(exce:BleException)->Unit)
}
