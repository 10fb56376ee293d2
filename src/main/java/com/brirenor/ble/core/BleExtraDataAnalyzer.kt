package com.brirenor.ble.core

//附带数据区字符串与数值的分析器
abstract class BleExtraDataAnalyzer: BleDataAnalyzer {

    //数据字符串
    var dataAreaStringValue: String = ""

    //长整形数值
    var dataAreaLongValue:Long = 0
}
