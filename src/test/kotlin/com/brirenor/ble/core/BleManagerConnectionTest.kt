/*
 * Exercises what BleManager does once a link exists. This covers reusing a live connection,
 * connecting from the device cache without a scan, negotiating the MTU and cancelling a waiting
 * task. It also covers the companion lookups, write-type setting and disconnect calls. Every test
 * starts from setUpPhone's empty caches. The tests connect through a full write() task against a
 * TestDevice. They then check device.connections, the shared device and GATT lists, and whether
 * the shadow GATT is closed.
 */
package com.brirenor.ble.core

import android.bluetooth.BluetoothGattCharacteristic
import com.brirenor.ble.TestDevice
import com.brirenor.ble.code
import com.brirenor.ble.TestManager
import com.brirenor.ble.await
import com.brirenor.ble.entity.BleDeviceEntity
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.ble.entity.BleTaskType
import com.brirenor.ble.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class BleManagerConnectionTest {

    @Before
    fun setUp() = TestDevice.setUpPhone()

    /**
     * Runs one ONLYWRITE task, advertising on each round, and expects it to complete; the
     * connection it opened stays live for the caller.
     */
    private fun connected(device: TestDevice, manager: TestManager = TestManager(device.mac)): TestManager {
        manager.write().await { device.advertise() }.assertComplete()
        return manager
    }

    // The device does not advertise during the second task: a scan would fail it
    @Test
    fun nextTaskWritesOverTheLiveConnection() {
        val device = TestDevice()
        // connections stays 1 after the second task, so it ran over the same GATT without
        // reconnecting.
        val manager = connected(device)
        manager.payload = byteArrayOf(9, 8)
        manager.write().await().assertComplete()
        assertEquals(1, device.connections)
        assertArrayEquals(byteArrayOf(9, 8), device.received.last())
    }

    @Test
    fun cachedDeviceIsConnectedWithoutScanningUntilItIsOlderThanTheCacheTime() {
        val device = TestDevice()
        val now = System.currentTimeMillis()
        // A cache entry stamped now lets write() connect although the device never advertises.
        BleManager.getBleDeviceEntityList().add(BleDeviceEntity(device.device, -50, TestDevice.ADVERT, now))
        TestManager().write().await().assertComplete()
        assertEquals(1, device.connections)

        val old = TestDevice("AA:BB:CC:DD:EE:05")
        // An entry 200 000 ms old no longer counts: the manager scans once for 300 ms, finds
        // nothing and fails without connecting.
        BleManager.getBleDeviceEntityList().add(BleDeviceEntity(old.device, -50, TestDevice.ADVERT, now - 200_000L))
        val manager = TestManager(old.mac).apply { scanEntity = BleScanEntity(scanPeriodTime = 300L, maxScanCount = 1) }
        assertEquals(BleException.ErrorCode.NotFoundDevice, code(manager.write().await().errors().single()))
        assertEquals(0, old.connections)
    }

    @Test
    fun requestMtuSplitsByTheGrantedSizeOrGivesTheSizeAlreadyNegotiated() {
        val device = TestDevice().apply { maxMtu = 100 }
        // With mtuRequest off, no MTU is negotiated at connect, so getMtuSize gives 20.
        val manager = connected(device, TestManager(payload = ByteArray(300)).apply { mtuRequest = false })
        assertEquals(20, BleManager.getMtuSize(device.mac))
        // The device caps the 247 asked for at 100, and the expected usable size is 3 less: 97.
        manager.requestMtu(device.gatt!!, 247).test().assertValue(97)
        // 300 bytes in 97-byte packets: 97 × 3 = 291 leaves 9 bytes, so 4 packets.
        assertEquals(4, manager.bleTaskEntity.bleWriteDataEntity.totalPackageCount)
        val stranger = ShadowBluetoothGatt.newInstance(TestDevice.adapter.getRemoteDevice("AA:BB:CC:DD:EE:99"))
        // A GATT that was never connected fails the request with NotConnect.
        assertEquals(BleException.ErrorCode.NotConnect, code(manager.requestMtu(stranger).test().errors().single()))

        val negotiated = TestDevice("AA:BB:CC:DD:EE:06")
        // Connecting with mtuRequest on negotiates 512 (509 usable); asking for 100 afterwards
        // returns 509, not 97.
        connected(negotiated).requestMtu(negotiated.gatt!!, 100).test().assertResult(509)
    }

    @Test
    fun cancelTaskEndsTheWaitingTaskWithCode112AndKeepsTheConnection() {
        val device = TestDevice()
        // SINGLE keeps the task open after the write, waiting for a reply, which is when
        // cancelTask is called.
        val manager = TestManager(taskType = BleTaskType.SINGLE)
        val observer = manager.write().test()
        waitUntil { device.advertise(); manager.bleTaskEntity.bleWriteDataEntity.writeFinish }
        manager.cancelTask()
        assertEquals(BleException.ErrorCode.CanceledByManual, code(observer.errors().single()))
        assertTrue(BleManager.isConnectedByMac(device.mac))
        // Cancelling ends only the task; the link stays connected and the GATT open.
        assertFalse(shadowOf(device.gatt).isClosed)
    }

    @Test
    fun companionConnectionCalls() {
        val first = TestDevice()
        val second = TestDevice("AA:BB:CC:DD:EE:08")
        connected(first)
        connected(second)
        val unknown = "AA:BB:CC:DD:EE:99"
        assertTrue(BleManager.isConnectedByMac(first.mac))
        assertFalse(BleManager.isConnectedByMac(unknown))
        assertSame(first.gatt, BleManager.getConnectByMac(first.mac)!!.bluetoothGatt)
        assertNull(BleManager.getConnectByMac(unknown))
        assertEquals(509, BleManager.getMtuSize(first.mac))
        // An address with no connection gives 20.
        assertEquals(20, BleManager.getMtuSize(unknown))

        BleManager.setWriteTypeByNoResponse(first.gatt!!)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, first.writeChar.writeType)
        val stranger = ShadowBluetoothGatt.newInstance(TestDevice.adapter.getRemoteDevice(unknown))
        // Unlike requestMtu, this call throws NotConnect directly instead of failing a stream.
        val error = runCatching { BleManager.setWriteTypeByNoResponse(stranger) }.exceptionOrNull()!!
        assertEquals(BleException.ErrorCode.NotConnect, code(error))

        assertEquals(2, BleManager.getBleDeviceEntityList().size)
        assertEquals(2, BleManager.getBleGattEntityList().size)
        // Disconnecting by address and by GATT both drop the device and GATT entries and close the
        // GATT, as the loop checks.
        BleManager.disconnect(first.mac)
        BleManager.disconnect(second.gatt!!)
        for (device in listOf(first, second)) {
            assertTrue(BleManager.getBleDeviceEntityList().none { it.device.address == device.mac })
            assertTrue(BleManager.getBleGattEntityList().none { it.bluetoothGatt == device.gatt })
            assertTrue(shadowOf(device.gatt).isClosed)
        }
    }
}
