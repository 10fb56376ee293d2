/*
 * Checks that a BleException's message is the text tied to its code. Unknown numeric codes and
 * UNKNOWN are expected to give the same text.
 */
package com.brirenor.ble.core

import com.brirenor.tools.system.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleExceptionTest {

    @Before
    fun setUp() {
        // Sets the same app that setUpPhone sets in the other tests.
        AppUtils.app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun messageIsTheTextOfTheCodeAndUnknownCodesShareOneText() {
        assertEquals("没有获取到蓝牙适配器", BleException(BleException.ErrorCode.NullBluetoothAdapter).message)
        assertEquals("接收数据超时", BleException(81L).message)
        // 4 is expected to give the same text as ErrorCode.UNKNOWN.
        assertEquals("未知错误", BleException(4L).message)
        assertEquals("未知错误", BleException(BleException.ErrorCode.UNKNOWN).message)
    }
}
