/*
 * Checks the JSON-like toString of three entities. Byte arrays print as hex, and the device prints
 * as name and address. Byte pieces print as a bracketed list. A BleScanEntity prints with or
 * without a filter.
 */
package com.brirenor.ble.entity

import com.brirenor.ble.TestDevice
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntityToStringTest {

    @Test
    fun deviceShowsScanRecordAsHexAndDeviceAsNameAndAddress() {
        val device = TestDevice.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(device).setName("Scale")
        // Arguments: device, rssi −40, scan record 02 01 1A, and time 5.
        val text = BleDeviceEntity(device, -40, byteArrayOf(0x02, 0x01, 0x1A), 5L).toString()
        assertTrue(text, text.contains("\"scanRecord\":\"02011A\""))
        assertTrue(text, text.contains("\"device\":\"Scale AA:BB:CC:DD:EE:01\""))
        assertTrue(text, text.contains("\"rssi\":-40"))
    }

    @Test
    fun receiveDataShowsBytesAsHexAndPiecesAsList() {
        val text = BleReceiveDataEntity(
            byteArrayOf(1, 2, 3), arrayListOf(byteArrayOf(1), byteArrayOf(2, 3)), 1, byteArrayOf(2, 3)
        ).toString()
        assertTrue(text, text.contains("\"allData\":\"010203\""))
        assertTrue(text, text.contains("\"indexData\":\"0203\""))
        // Each piece is followed by a comma, including the last: [01,0203,].
        assertTrue(text, text.contains("\"allDataList\":\"[01,0203,]\""))
    }

    @Test
    fun scanEntityPrintsWithAndWithoutFilter() {
        val plain = BleScanEntity().toString()
        val filtered = BleScanEntity(bleScanFilter = { _, _, _ -> true }, maxScanCount = 5).toString()
        // maxScanCount defaults to 3.
        assertTrue(plain, plain.contains("\"maxScanCount\":3"))
        assertTrue(filtered, filtered.contains("\"maxScanCount\":5") && filtered.contains("\"bleScanFilter\""))
    }
}
