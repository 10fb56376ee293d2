/*
 * Runs the README's usage example against a TestDevice, from scan to reply. ScaleManager
 * advertises its settings through overrides. The test subscribes to write() and keeps the device
 * advertising until the three-byte command arrives. It then has the device notify one reply. The
 * subscriber records the reply and calls the finisher the manager handed over, which is expected
 * to complete the stream. The asserts check the bytes written, the reply seen and the completion.
 */
package com.brirenor.ble

import com.brirenor.ble.core.BleManager
import com.brirenor.ble.entity.BleDataSource
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.ble.entity.BleTaskType
import com.brirenor.ble.entity.BleUUIDEntity
import com.brirenor.tools.data.ByteUtils
import com.brirenor.tools.system.AppUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's example: a caller's BleManager that sends a scale one command and takes its reply
class ScaleManager(private val scaleMac: String) : BleManager() {
    /**
     * The list that getDisposeManager hands to BleManager.
     */
    private val disposables = ArrayList<Disposable?>()
    /**
     * Holds the finisher that BleManager passes through getTaskFinishCallback; a no-op until then.
     */
    var finish: (Boolean) -> Unit = {}

    override fun getMacAddress() = scaleMac
    override fun getBleScanEntity() = BleScanEntity(scanPeriodTime = 5_000L)
    /**
     * One command per task: 0x5A 0x01 0x00, written as a single packet and asserted below as
     * "5A0100".
     */
    override fun buildData(): Observable<ByteArray> = Observable.just(byteArrayOf(0x5A, 0x01, 0x00))
    override fun enableAutoDividePackage() = true
    override fun getBleDataSource() = BleDataSource.LOCAL
    /**
     * SINGLE makes the task wait for a reply after the write; the subscriber then ends the task
     * with finish(true).
     */
    override fun getBleTaskType() = BleTaskType.SINGLE
    override fun getReceiveDataTimeoutInterval() = 3_000L
    override fun getReceiveDataFinishTimeoutInterval() = 10_000L
    override fun getConnectTimeoutInterval() = 15_000L
    /**
     * BleManager calls this lambda with its finisher, which is stored in finish for the subscriber
     * to call.
     */
    override fun getTaskFinishCallback(): ((Boolean) -> Unit) -> Unit = { finish = it }
    /**
     * Service, write characteristic, service, notify characteristic and descriptor, in the same
     * order and with the same values as TestDevice.UUIDS.
     */
    override fun getBleUUIDEntity() = BleUUIDEntity(
        "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb",
        "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb",
        "00002902-0000-1000-8000-00805f9b34fb"
    )
    override fun enalbeRequestMtu() = true
    override fun getTargetMtuSize() = 20
    override fun enableWriteTypeNoResponse() = false
    override fun getDisposeManager() = disposables
    override fun getLogTagPrefix() = "Scale-"
}

@RunWith(RobolectricTestRunner::class)
class ExampleTest {

    @Test
    fun scaleManagerWritesTheCommandAndTakesTheReply() {
        // Clears the shared device and GATT caches so earlier tests cannot leave a live
        // connection.
        TestDevice.setUpPhone()
        val device = TestDevice("AA:BB:CC:DD:EE:01")
        val replies = mutableListOf<String?>()
        var done = false

        // As in the README
        AppUtils.app = TestDevice.app
        val scale = ScaleManager("AA:BB:CC:DD:EE:01")
        // Each onNext is one reply; finish(true) inside it is what lets onComplete run and set
        // done.
        scale.write().subscribe({ task ->
            val reply = ByteUtils.parseBytesToHexStringDefault(task.bleReceiveDataEntity.indexData)
            println("reply: $reply")
            replies.add(reply)
            scale.finish(true)
        }, { error -> println("failed: " + error.message) }, { done = true })

        // Advertises on every round because the manager's scan may start after the first advert;
        // it stops once the device holds a written packet.
        waitUntil { device.advertise(); device.received.isNotEmpty() }
        println("device received: " + device.received.map { ByteUtils.parseBytesToHexStringDefault(it) })
        // The reply reaches the phone's callback inside this call, so the asserts below already
        // expect the subscriber to have run.
        device.reply(byteArrayOf(0x5A, 0x01, 0x42))
        assertEquals(listOf("5A0100"), device.received.map { ByteUtils.parseBytesToHexStringDefault(it) })
        assertEquals(listOf<String?>("5A0142"), replies)
        assertEquals(true, done)
    }
}
