/*
 * Drives BleScan directly on TestDevice's adapter, with TestDevices advertising into the shadow
 * scanner's callbacks. The tests cover a filter match ending the scan, and dropping unnamed
 * devices and repeats. They also cover retrying up to maxScanCount, failing to start or failing
 * mid-scan, and a second start while one runs. A found device is emitted as a BleDeviceEntity and
 * also added to BleManager's device list.
 */
package com.brirenor.ble.core

import android.bluetooth.le.ScanCallback
import com.brirenor.ble.TestDevice
import com.brirenor.ble.code
import com.brirenor.ble.await
import com.brirenor.ble.waitUntil
import com.brirenor.ble.entity.BleScanEntity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleScanTest {

    @Before
    fun setUp() = TestDevice.setUpPhone()

    /**
     * Sets the adapter directly, without going through BleManager.
     */
    private fun scan(entity: BleScanEntity) = BleScan(entity).apply { bluetoothAdapter = TestDevice.adapter }

    @Test
    fun firstMatchEndsTheScanWithThatDevice() {
        val other = TestDevice("AA:BB:CC:DD:EE:02", "Other")
        val target = TestDevice()
        // The filter sees each advert; only the target matches, so the other device's advert is
        // ignored.
        val observer = scan(BleScanEntity({ device, _, _ -> device.address == target.mac })).start().await {
            other.advertise()
            target.advertise(rssi = -61)
        }
        observer.assertComplete()
        val found = observer.values().single()
        assertEquals(target.mac, found.device.address)
        assertEquals(-61, found.rssi)
        assertArrayEquals(TestDevice.ADVERT, found.scanRecord)
        // After a match, the scan callback is expected to be unregistered and the device added to
        // the shared list.
        assertTrue(shadowOf(TestDevice.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(listOf(found), BleManager.getBleDeviceEntityList())
    }

    // Warm-up adverts run until the scan thread handles them; the marker device, advertised
    // last, shows that everything before it was handled
    private fun addressesSeen(filterRepeat: Boolean): List<String> {
        val warmUp = TestDevice("AA:BB:CC:DD:EE:09", "WarmUp")
        val target = TestDevice()
        val unnamed = TestDevice("AA:BB:CC:DD:EE:03", null)
        val marker = TestDevice("AA:BB:CC:DD:EE:04", "Marker")
        // scanPeriodTime 0 leaves the scan running until stop(), so every advert below can be
        // emitted.
        val bleScan = scan(BleScanEntity(scanPeriodTime = 0, maxScanCount = 1, filterRepeatFlag = filterRepeat))
        val observer = bleScan.start().test()
        waitUntil { warmUp.advertise(); observer.values().isNotEmpty() }
        target.advertise()
        target.advertise()
        unnamed.advertise()
        marker.advertise()
        waitUntil { observer.values().any { it.device.address == marker.mac } }
        bleScan.stop()
        observer.assertComplete()
        // Warm-up adverts are left out; the target, the unnamed device and the marker are what the
        // two runs compare.
        return observer.values().map { it.device.address }.filter { it != warmUp.mac }
    }

    @Test
    fun unnamedDevicesAreDroppedAndRepeatsOnlyWithoutFilterRepeatFlag() {
        // With filterRepeatFlag, the target's second advert is dropped; the unnamed device is
        // dropped in both runs.
        assertEquals(listOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:04"), addressesSeen(true))
        // Clears the device list and the shadows between runs.
        TestDevice.setUpPhone()
        assertEquals(listOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:04"), addressesSeen(false))
    }

    @Test
    fun noMatchIsRetriedUpToMaxScanCountThenFailsWithCode20() {
        val device = TestDevice()
        val started = System.currentTimeMillis()
        // The filter never matches, so three 300 ms scans run before code 20, hence at least 900
        // ms.
        val observer = scan(BleScanEntity({ _, _, _ -> false }, scanPeriodTime = 300, maxScanCount = 3)).start()
            .await { device.advertise() }
        assertEquals(20L, code(observer.errors().single()))
        assertTrue(System.currentTimeMillis() - started >= 900)
    }

    @Test
    fun aScanThatCannotStartOrFailsEndsWithCode19AndLetsTheNextStartRun() {
        val bleScan = scan(BleScanEntity(scanPeriodTime = 0, maxScanCount = 1))
        // With the adapter off and scan-always-available off, start fails with 19 without
        // registering a callback.
        shadowOf(TestDevice.adapter).apply { setEnabled(false); setBleScanAlwaysAvailable(false) }
        assertEquals(19L, code(bleScan.start().await().errors().single()))
        shadowOf(TestDevice.adapter).setEnabled(true)
        val scanner = shadowOf(TestDevice.adapter.bluetoothLeScanner)
        val failing = bleScan.start().test()
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        // An onScanFailed from the scanner also ends the stream with 19; the start after it must
        // still run.
        scanner.scanCallbacks.forEach { it.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR) }
        assertEquals(19L, code(failing.errors().single()))
        val running = bleScan.start().test()
        waitUntil { scanner.scanCallbacks.isNotEmpty() }
        bleScan.stop()
        running.assertComplete()
    }

    @Test
    fun startWhileScanningFailsWithCode21() {
        // scanPeriodTime 0 keeps the first scan running, so the second start meets a scan in
        // progress and gets 21.
        val bleScan = scan(BleScanEntity(scanPeriodTime = 0))
        val running = bleScan.start().test()
        assertEquals(21L, code(bleScan.start().test().errors().single()))
        bleScan.stop()
        running.assertComplete()
    }
}
