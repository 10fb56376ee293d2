/*
 * Provides one BleManager subclass for the core tests, with each setting held in a mutable
 * property. A test changes a property before calling write(), and the matching getter override
 * returns it on the next task. The defaults are a one-scan search of 2 s, TestDevice's UUIDs, an
 * MTU request, a 3 s reply timeout and a 20 s whole-task timeout. finish receives BleManager's
 * task finisher for tests that end SINGLE or MULTI tasks.
 */
package com.brirenor.ble

import com.brirenor.ble.core.BleManager
import com.brirenor.ble.entity.BleDataSource
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.ble.entity.BleTaskType
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

// A caller's BleManager whose settings each test sets
class TestManager(
    var targetMac: String = "AA:BB:CC:DD:EE:01",
    var payload: ByteArray = byteArrayOf(1, 2, 3),
    var taskType: BleTaskType = BleTaskType.ONLYWRITE
) : BleManager() {
    /**
     * Nullable so a test can pass null through getBleScanEntity; maxScanCount = 1 means a missing
     * device fails after one 2 s scan.
     */
    var scanEntity: BleScanEntity? = BleScanEntity(scanPeriodTime = 2_000L, maxScanCount = 1)
    var uuids = TestDevice.UUIDS
    var mtuRequest = true
    /**
     * Set to 510 in the setup-failure test, which then expects code 69.
     */
    var targetMtu = 0
    var receiveTimeout = 3_000L
    var finishTimeout = 20_000L
    /**
     * Filled by getTaskFinishCallback when a task starts; true ends the task and false waits for
     * the next reply.
     */
    var finish: (Boolean) -> Unit = {}
    private val disposables = ArrayList<Disposable?>()

    override fun getMacAddress() = targetMac
    override fun getBleScanEntity() = scanEntity
    override fun buildData(): Observable<ByteArray> = Observable.just(payload)
    override fun enableAutoDividePackage() = true
    override fun getBleDataSource() = BleDataSource.LOCAL
    override fun getBleTaskType() = taskType
    override fun getReceiveDataTimeoutInterval() = receiveTimeout
    override fun getReceiveDataFinishTimeoutInterval() = finishTimeout
    override fun getConnectTimeoutInterval() = 20_000L
    override fun getTaskFinishCallback(): ((Boolean) -> Unit) -> Unit = { finish = it }
    override fun getBleUUIDEntity() = uuids
    override fun enalbeRequestMtu() = mtuRequest
    override fun getTargetMtuSize() = targetMtu
    override fun enableWriteTypeNoResponse() = false
    override fun getDisposeManager() = disposables
    override fun getLogTagPrefix() = "Test-"
}
