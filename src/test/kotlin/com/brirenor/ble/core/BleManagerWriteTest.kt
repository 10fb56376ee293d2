/*
 * Tests a full write() task from scan through to finish. It checks how the payload is split into
 * packets and how SINGLE and MULTI tasks collect replies until the finisher is called. It also
 * covers the receive timeout, finding a device by scan filter when no MAC is given, and the error
 * codes for GATT setup failures. Each test builds a TestManager, advertises its TestDevice until
 * the manager connects, then checks the packets the device recorded or the BleException code that
 * ended the stream.
 */
package com.brirenor.ble.core

import android.bluetooth.BluetoothGattCharacteristic
import com.brirenor.ble.TestDevice
import com.brirenor.ble.code
import com.brirenor.ble.TestManager
import com.brirenor.ble.await
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.ble.entity.BleTaskType
import com.brirenor.ble.waitUntil
import com.brirenor.tools.data.ByteUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleManagerWriteTest {

    @Before
    fun setUp() = TestDevice.setUpPhone()

    @Test
    fun writeOnlyTaskSendsThePayloadInMtuSizedPacketsInOrder() {
        val device = TestDevice()
        // 1200 bytes at 509 per packet split into 509 + 509 + 182 = 1200, so 3 packets.
        val payload = ByteArray(1200) { it.toByte() }
        val observer = TestManager(payload = payload).write().await { device.advertise() }
        observer.assertComplete()
        val task = observer.values().single()
        assertTrue(task.bleWriteDataEntity.writeFinish)
        assertEquals(3, task.bleWriteDataEntity.totalPackageCount)
        assertEquals(listOf(509, 509, 182), device.received.map { it.size })
        assertArrayEquals(payload, ByteUtils.concatByteArrayList(device.received))
    }

    @Test
    fun finishFalseWaitsForTheNextReplyAndFinishTrueEndsTheTask() {
        val device = TestDevice()
        // MULTI passes every reply to onNext until the finisher is called with true.
        val manager = TestManager(taskType = BleTaskType.MULTI)
        val replies = mutableListOf<String>()
        val observer = manager.write().doOnNext {
            replies.add(ByteUtils.parseBytesToHexStringDefault(it.bleReceiveDataEntity.indexData) + "/" +
                    ByteUtils.parseBytesToHexStringDefault(it.bleReceiveDataEntity.allData))
            // finish(false) after the first reply keeps waiting; finish(true) after the second
            // ends the task.
            manager.finish(replies.size == 2)
        }.test()
        waitUntil { device.advertise(); manager.bleTaskEntity.bleWriteDataEntity.writeFinish }
        device.reply(byteArrayOf(0x0A, 0x0B))
        observer.assertNotTerminated()
        device.reply(byteArrayOf(0x0C))
        observer.assertComplete()
        // indexData is the latest reply alone and allData accumulates: 0A0B, then 0A0B + 0C =
        // 0A0B0C.
        assertEquals(listOf("0A0B/0A0B", "0C/0A0B0C"), replies)
        assertTrue(manager.bleTaskEntity.bleReceiveDataEntity.receiveFinish)
    }

    @Test
    fun noReplyWithinTheReceiveTimeoutFailsWithCode81AndItsTimersLeaveTheNextTaskAlone() {
        val device = TestDevice()
        // With no reply coming, the task fails after 300 ms with code 81; the 800 ms whole-task
        // timer is still pending then.
        val manager = TestManager(taskType = BleTaskType.SINGLE).apply { receiveTimeout = 300L; finishTimeout = 800L }
        val observer = manager.write().await { device.advertise() }
        assertEquals(81L, code(observer.errors().single()))
        assertTrue(manager.bleTaskEntity.bleWriteDataEntity.writeFinish)

        // The first task's whole-task timer would fire while the next task waits for its reply
        manager.apply { receiveTimeout = 3_000L; finishTimeout = 20_000L }
        val next = manager.write().test()
        waitUntil { manager.bleTaskEntity.bleWriteDataEntity.writeFinish }
        // The 1 s wait outlasts the first task's 800 ms timer, so a late timer would end this task
        // before the reply arrives.
        Thread.sleep(1_000L)
        device.reply(byteArrayOf(0x0A))
        next.assertValueCount(1)
        manager.finish(true)
        next.assertComplete()
    }

    @Test
    fun withoutMacTheScanFilterFindsTheDeviceAndTheTaskRunsOnIt() {
        val device = TestDevice()
        // An empty MAC makes write() find the device through the scan filter, here by name, and
        // set manager.mac to its address.
        val manager = TestManager(targetMac = "").apply {
            scanEntity = BleScanEntity({ found, _, _ -> found.name == "BLE-Scale" }, scanPeriodTime = 2_000L)
        }
        manager.write().await { device.advertise() }.assertComplete()
        assertEquals(device.mac, manager.mac)
        assertArrayEquals(byteArrayOf(1, 2, 3), device.received.single())
    }

    @Test
    fun withoutMacOrFilterWriteFailsAtOnceWithCode22() {
        // A default BleScanEntity has no filter, so with no MAC the stream fails with 22 at once,
        // before any scan.
        val manager = TestManager(targetMac = "").apply { scanEntity = BleScanEntity() }
        assertEquals(22L, code(manager.write().test().errors().single()))
    }

    /**
     * Points the manager at this device and returns the code of the error that ends its task.
     */
    private fun failure(device: TestDevice, manager: TestManager): Long {
        manager.targetMac = device.mac
        return code(manager.write().await { device.advertise() }.errors().single())
    }

    @Test
    fun gattSetupFailuresEndTheTaskWithTheirCodes() {
        val otherService = TestDevice.UUIDS.copy(writeServiceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb")
        // Codes in order: write service the device lacks (38), write characteristic without write
        // (40), notify characteristic without notify (53), target MTU 510 (69).
        assertEquals(38L, failure(TestDevice("AA:BB:CC:DD:EE:11"), TestManager().apply { uuids = otherService }))
        val readOnly = BluetoothGattCharacteristic.PROPERTY_READ
        assertEquals(40L, failure(TestDevice("AA:BB:CC:DD:EE:12", writeProperties = readOnly), TestManager()))
        assertEquals(53L, failure(TestDevice("AA:BB:CC:DD:EE:13", notifyProperties = readOnly), TestManager()))
        assertEquals(69L, failure(TestDevice("AA:BB:CC:DD:EE:14"), TestManager().apply { targetMtu = 510 }))
    }
}
