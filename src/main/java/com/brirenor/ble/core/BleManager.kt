/*
 * Runs one BLE task per call to write: it reuses a live connection, connects to a cached scanned
 * device, or scans for one, then writes the payload as one or more packets and collects reply
 * packets until the upper layer reports completion or a timer fires. A subclass supplies the MAC,
 * UUIDs, payload, task type, timeouts and flags through the implemented listener interfaces.
 * Events arrive as Pair(code, value) from the GATT callback and reach the handler in write: 1
 * carries the connection result, 2 a confirmed packet, 3 received bytes, and 4 completion. The
 * instance fields data, dataList, bleTaskEntity and the two timer disposables are shared by write,
 * connect and the timers, while the device and connection caches and the log tags sit in the
 * companion and are shared by every instance. Each call to write resets the per-task state, and
 * cancelTask acts on the task that write last started.
 */
package com.brirenor.ble.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.text.TextUtils

import com.brirenor.ble.entity.BleDeviceEntity
import com.brirenor.ble.entity.BleGattEntity
import com.brirenor.ble.entity.BleReceiveDataEntity
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.ble.entity.BleTaskEntity
import com.brirenor.ble.entity.BleTaskType
import com.brirenor.ble.entity.BleUUIDEntity
import com.brirenor.ble.entity.BleWriteDataEntity
import com.brirenor.ble.listener.BleBuildDataListener
import com.brirenor.ble.listener.BleConnectParamListener
import com.brirenor.ble.listener.BleDeviceMatchListener
import com.brirenor.ble.listener.BleDisposeManageListener
import com.brirenor.ble.listener.BleLogTagListener
import com.brirenor.extend.reactive.LineTasks
import com.brirenor.extend.reactive.LineTasksExtends
import com.brirenor.extend.reactive.RxUtils
import com.brirenor.log.LogManager
import com.brirenor.tools.data.ByteUtils
import com.brirenor.tools.system.AppUtils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * The missing-permission lint is suppressed for the whole class, so the Bluetooth calls below
 * carry no permission checks of their own. The class is abstract because every task parameter
 * comes from listener methods that a subclass implements.
 */
@SuppressLint("MissingPermission")
abstract class BleManager : BleDeviceMatchListener, BleBuildDataListener, BleConnectParamListener,
    BleDisposeManageListener, BleLogTagListener {

    /**
     * Holds the target address for the current task. write fills it from getMacAddress and, after
     * a scan, overwrites it with the address of the device that was found, so later steps of the
     * same task use the connected device's address.
     */
    var mac:String = ""
    /**
     * Holds the full payload from buildData. dividePackage splits it, and the write path compares
     * its size with the MTU.
     */
    var data: ByteArray = byteArrayOf()
    /**
     * Holds the packets to send, in order. It has either the whole payload as a single element or
     * the pieces from dividePackage, and write indexes it with dataIndex.
     */
    private var dataList = arrayListOf<ByteArray>()
    /**
     * Holds the result object handed to the caller. write mutates its write and receive entities
     * as packets go out and replies come in, and the connect timeout reads its writeFinish flag.
     */
    var bleTaskEntity: BleTaskEntity = BleTaskEntity()

    //连接成功回调
    var onConnectSuccessListener: (() -> Unit)? = null

    //等待下一包数据接收等待任务、接收任务
    private var waitNextPackageTimeout = false
    /**
     * Holds the timer waiting for the next reply packet, which buildReceiveDispose creates. It is
     * disposed when a reply arrives or the task finishes. When it fires, waitNextPackageTimeout
     * becomes true and later replies are dropped.
     */
    private var waitNextPackageDisposable: Disposable? = null

    //任务接收整个包结束
    private var waitPackageFinishTimeout = false
    /**
     * Holds the timer for the whole receive phase, started once after the last packet is written.
     * When it fires, waitPackageFinishTimeout becomes true and the task fails with
     * BleException(82L).
     */
    private var waitPackageFinishDisposable: Disposable? = null

    //发送任务完成监听
    private var syncTaskFinishAction: (Boolean) -> Unit = {}
    //任务对象
    private var mGood: LineTasksExtends.Good<BleTaskEntity>? = null
    //连接回调
    private var bleGattCallback: BleGattCallback? = null
    // 当前连接过程中的 BluetoothGatt，连接失败、超时或重试时用于终止连接
    private var pendingConnectGatt: BluetoothGatt? = null

    /**
     * Resets the per-task state, checks that a target can be found, and prunes stale scan results.
     * It then returns a pipeline whose inner handler reacts to connection and GATT events. The
     * outer good gets onNext for each reply packet, onComplete when receiving finishes,
     * onNextComplete when a write-only task finishes, or an error.
     */
    fun write(): Observable<BleTaskEntity> {
        /**
         * 重置日志标签
         */
        resetLogTag()
        /**
         * 1、有指定mac且已连接：连接复用
         * 2、有指定mac且设备在扫描缓存中：设备复用，建立连接
         * 3、以上都没有：扫描设备，建立连接
         */
        mac = getMacAddress()
        // All settings are read once here, so a listener whose values change later only affects
        // the next call to write.
        val bleScanEntity = getBleScanEntity()
        val bleUUIDEntity = getBleUUIDEntity()
        val writeTypeNoResponse = enableWriteTypeNoResponse()
        val requestMtu = enalbeRequestMtu()
        val autoDividePackage = enableAutoDividePackage()
        val taskFinishCallback = getTaskFinishCallback()

        // Replaced by the connected entity when event 1 arrives. The continuation-packet branch
        // uses its write characteristic.
        var bleGattEntity = BleGattEntity()

        // Index into dataList of the packet being written. It is reset to 0 before the first write
        // and advances only after event 2 confirms a packet.
        var dataIndex = 0
        var receivedDataIndex = 0  //当前接收包标记位
        // Assigned once a connection passes the MTU check. It captures the gatt and writes
        // dataList[dataIndex], so dataIndex must be set before each call.
        var writeAction: (BluetoothGattCharacteristic) -> Unit = {}

        //任务接收整个包结束
        waitPackageFinishTimeout = false
        // A timer left from the previous task is disposed, so it cannot fire into this one, and the
        // field is nulled, so the write-end branch, which creates a timer only when the field is
        // null, starts a fresh whole-task timer.
        waitPackageFinishDisposable?.dispose()
        waitPackageFinishDisposable = null
        //开始初始化参数，接收多包结束、下一个包都要用到
        val bleReceiveDataEntity = BleReceiveDataEntity()
        // A fresh write entity for each call. It is attached to bleTaskEntity once the payload has
        // been built.
        var bleWriteDataEntity = BleWriteDataEntity()
        data = byteArrayOf()
        dataList = arrayListOf<ByteArray>()
        // A new result object for each call, so a subscriber from an earlier task still holds its
        // own entity.
        bleTaskEntity = BleTaskEntity()

        //等待下一包数据接收
        waitNextPackageTimeout = false
        // Disposed and nulled for the same reasons as the whole-task timer: the write-end branch
        // builds a next-package timer only when this field is null.
        waitNextPackageDisposable?.dispose()
        waitNextPackageDisposable = null

        // Cleared so that a completion callback left over from a previous task does nothing until
        // the reuse path or connect installs a new one.
        syncTaskFinishAction = {}
        LogManager.ILog.logd(
            selfTagName,
            "write,mac:$mac,bleScanEntity:$bleScanEntity,bleUUIDEntity:${bleUUIDEntity},writeTypeNoResponse:$writeTypeNoResponse,requestMtu:$requestMtu,autoDividePackage:$autoDividePackage"
        )
        // Without a MAC, a scan is allowed only when a filter exists and foundTargetDeviceReturnIm
        // is true. For example, an empty MAC with a filter but that flag false fails at once with
        // BleException(22L), before any Bluetooth work starts.
        if (TextUtils.isEmpty(mac) && (bleScanEntity?.bleScanFilter == null || !bleScanEntity.foundTargetDeviceReturnIm)) {
            return Observable.error(BleException(BleException.ErrorCode.MacOrScanFilterParamCheckFail))
        }

        //删除超出扫描缓存时间的设备
        bleScanEntity?.apply {
            // Keeps only devices whose scanTime lies within scanedDeviceCacheTime of now. With a
            // cache time of 10000 ms, a device seen 12000 ms ago is dropped, so the next step must
            // scan again. The list belongs to the companion, so this pruning affects every
            // instance.
            val scanEntities =
                bleDeviceEntityList.filter { it.scanTime >= System.currentTimeMillis() - this.scanedDeviceCacheTime }
            bleDeviceEntityList.clear()
            bleDeviceEntityList.addAll(scanEntities)
        }

        // mGood keeps this task's outer good so that cancelTask can fail it. The inner
        // subscription is registered with disposeManager.
        return LineTasks.then { good ->
            mGood = good
            getDisposeManager().add(
                LineTasksExtends.then(
                    LineTasksExtends.thenObservable(buildData()) { byte ->
                        //设置发送数据
                        data = byte
                        //重置发送参数
                        //接收多包结束、下一个包都要用到
                        bleTaskEntity.bleReceiveDataEntity = bleReceiveDataEntity
                        // The receive entity is shared by reference, so the updates the handler
                        // below makes show up through bleTaskEntity.
                        bleWriteDataEntity.also {
                            it.allData = data
                        }
                        bleTaskEntity.bleWriteDataEntity = bleWriteDataEntity

                        // The hex conversion for the log is wrapped, so a failure while logging
                        // cannot abort the task.
                        try {
                            LogManager.ILog.logd(
                                selfTagName,
                                "write,data:${ByteUtils.parseBytesToHexStringDefault(data)}\nbleGattEntityList:${bleGattEntityList}"
                            )
                        } catch (e: Exception) {
                            LogManager.ILog.logd(selfTagName, "write,data:ping log error:${e.message}")
                        }
                        // Connection reuse needs two things: a gatt cached in bleGattEntityList
                        // for this address, and the system BluetoothManager reporting the address
                        // as connected over GATT.
                        if (!TextUtils.isEmpty(mac) && isConnectedByMac(mac)) {   //有指定mac并且mac是已连接过的
                            val bleGatt: BleGattEntity? =
                                bleGattEntityList.find { it.bluetoothGatt?.device?.address == mac }
                            // The reuse path emits event 1 directly with the cached entity, so no
                            // connectGatt call, connect retry or connect timeout runs.
                            LineTasksExtends.thenObservable(Observable.just(bleGatt)) {
                                LogManager.ILog.logd(selfTagName, "连接复用,bleGattEntity:${it}")
                                // The completion callback on this path works as follows. true
                                // disposes both timers and emits event 4. false, for a SINGLE or
                                // MULTI task, disposes the running next-package timer and starts a
                                // new one tied to the current whole-task timer.
                                LineTasks.then<Pair<Int, Any>> { goodConnectReused ->
                                    syncTaskFinishAction = { finish ->
                                        LogManager.ILog.logd(selfTagName, "connect reuse, finish:$finish")
                                        if (finish) {
                                            LogManager.ILog.logd(
                                                selfTagName,
                                                "connect reuse, dataReceiveFinish is called"
                                            )
                                            waitNextPackageDisposable?.apply {
                                                if (!this.isDisposed) {
                                                    this.dispose()
                                                    LogManager.ILog.logd(
                                                        selfTagName,
                                                        "connect reuse, waitNextPackageDisposable is canceled,waitNextPackageDisposable:$waitNextPackageDisposable"
                                                    )
                                                }
                                            }
                                            waitPackageFinishDisposable?.apply {
                                                if (!this.isDisposed) {
                                                    this.dispose()
                                                    LogManager.ILog.logd(
                                                        selfTagName,
                                                        "connect reuse, waitPackageFinishDisposable is canceled,waitPackageFinishDisposable:$waitPackageFinishDisposable"
                                                    )
                                                }
                                            }
                                            goodConnectReused.onNextComplete(Pair(4, Any()))
                                        } else if (listOf(BleTaskType.SINGLE, BleTaskType.MULTI)
                                                .contains(getBleTaskType())
                                        ) {
                                            val tag =
                                                "connect reuse, 等待回复下一包数据设置的超时，超时时间：${getReceiveDataTimeoutInterval()}"
                                            waitNextPackageDisposable?.dispose()
                                            waitNextPackageDisposable =
                                                buildReceiveDispose(good, waitPackageFinishDisposable, tag)
                                            LogManager.ILog.logd(
                                                selfTagName,
                                                "$tag，waitNextPackageDisposable:$waitNextPackageDisposable"
                                            )
                                        }
                                    }
                                    //把任务完成回调交给上层
                                    taskFinishCallback.invoke(syncTaskFinishAction)
                                    //连接复用则要重新设置回调的任务对象
                                    it?.bleGattCallback?.setGattGood(goodConnectReused)
                                    // Re-pointing the existing callback at goodConnectReused makes
                                    // later GATT events for this connection reach this task
                                    // instead of the previous one. Event 1 then starts the write.
                                    goodConnectReused.onNext(Pair(1, it!!))
                                }
                            }
                        } else {   //表明连接未建立，要连接，协商mtu
                            LogManager.ILog.logd(selfTagName, "没有连接复用，lockMac:${mac}")
                            // Device reuse applies when a MAC is given and that address is still
                            // in the pruned scan cache. The device is then connected without
                            // scanning.
                            val deviceReused: Boolean =
                                !TextUtils.isEmpty(mac) && bleDeviceEntityList.any { it.device.address == mac }
                            LineTasksExtends.thenObservable(if (deviceReused) {
                                val cachedDevice = bleDeviceEntityList.find { it.device.address == mac }!!
                                Observable.just(cachedDevice).doOnNext { bleDeviceEntity ->
                                    LogManager.ILog.logd(selfTagName, "设备复用,bleDeviceEntity:${bleDeviceEntity}")
                                }
                            } else {     //既没有连接复用，也没有设备复用，需要扫描
                                LogManager.ILog.logd(selfTagName, "没有设备复用，lockMac:${mac}")
                                // Runs BleEvCheck.check first. Its emitted value becomes the
                                // scanner's bluetoothAdapter, and the scan then uses the scan
                                // entity, which may be locked to the MAC.
                                LineTasksExtends.thenObservable(
                                    LineTasksExtends.thenObservable(BleEvCheck.check(AppUtils.app)) {
                                        var bleScanEntityOfLock: BleScanEntity? = bleScanEntity
                                        // With a MAC, an address-matching filter is installed only
                                        // when no filter exists, so a filter supplied by the
                                        // subclass is kept as it is. The filter is set on the
                                        // caller's entity itself, so it stays there. Without an
                                        // entity, a new one is created that holds only the address
                                        // filter.
                                        if (!TextUtils.isEmpty(mac)) {  //有指定设备的情况下，构建新的扫描匹配
                                            bleScanEntityOfLock?.apply {
                                                if (this.bleScanFilter == null) this.bleScanFilter =
                                                    { bluetoothDevice, rssi, scanRecord ->
                                                        bluetoothDevice.address == mac
                                                    }
                                            } ?: run {
                                                bleScanEntityOfLock = BleScanEntity(
                                                    bleScanFilter = { bluetoothDevice,
                                                                      rssi,
                                                                      scanRecord ->
                                                        bluetoothDevice.address == mac
                                                    })
                                            }
                                        }
                                        Observable.just(Pair(it, bleScanEntityOfLock))
                                    }) {
                                    // second is non-null here. With a MAC it was built just above,
                                    // and without one the early check in write already required an
                                    // entity with a filter.
                                    BleScan(it.second!!).let { bleScan ->
                                        bleScan.bluetoothAdapter = it.first
                                        bleScan.start()
                                    }
                                }
                            }) {
                                // The scanned device's address replaces mac, so the reuse checks
                                // and timers for the rest of this task refer to that device.
                                mac = it.device.address
                                // needWrite requires both write UUIDs. needNotification requires
                                // the notification service, the characteristic and the descriptor
                                // UUIDs. The two lambdas become connect's callbacks: the first
                                // cancels the whole-task timer, and the second starts a new
                                // next-package timer.
                                connect(
                                    it.device,
                                    bleUUIDEntity,
                                    !TextUtils.isEmpty(bleUUIDEntity.writeServiceUUID) && !TextUtils.isEmpty(
                                        bleUUIDEntity.writeCharacteristicUUID
                                    ),
                                    !TextUtils.isEmpty(bleUUIDEntity.notificationServiceUUID) && !TextUtils.isEmpty(
                                        bleUUIDEntity.notificationCharacteristicUUID
                                    ) && !TextUtils.isEmpty(bleUUIDEntity.descriptorUUID),
                                    requestMtu,
                                    taskFinishCallback,
                                    {
                                        //连接任务结束，删除等待包结束的任务
                                        waitPackageFinishDisposable?.apply {
                                            if (!this.isDisposed) {
                                                LogManager.ILog.logd(
                                                    selfTagName,
                                                    "connect, waitPackageFinishDisposable is canceled,waitPackageFinishDisposable:$waitPackageFinishDisposable"
                                                )
                                                this.dispose()
                                            }
                                        }
                                    }, {
                                        //等待回复下一包的任务，超时会出现接收超时异常
                                        waitNextPackageDisposable?.apply {
                                            // Any running next-package timer is disposed before a
                                            // new one replaces it, so on this path only one is
                                            // live at a time.
                                            if (!this.isDisposed) {
                                                this.dispose()
                                                LogManager.ILog.logd(
                                                    selfTagName,
                                                    "syncReceiveDisposable，waitNextPackageDisposable:$waitNextPackageDisposable is disposed"
                                                )
                                            }
                                        }
                                        val tag =
                                            "connect, 等待回复下一包数据设置的超时，超时时间：${getReceiveDataTimeoutInterval()}"
                                        waitNextPackageDisposable =
                                            buildReceiveDispose(good, waitPackageFinishDisposable, tag)
                                        LogManager.ILog.logd(
                                            selfTagName,
                                            "$tag，waitNextPackageDisposable:$waitNextPackageDisposable"
                                        )
                                    })
                            }
                        }
                    }) { event ->
                        bleTaskEntity.currentTastType = event.value.first
                        // Event 1 carrying an entity means the connection is ready. Event 1
                        // carrying a Throwable is turned into an error earlier, in connectRetry.
                        if (event.value.first == 1 && event.value.second is BleGattEntity) {
                            // Checks the MTU. With a target of 185 and a negotiated mtuSize of 23,
                            // the task fails with BleException(69L). A target of 0 or less turns
                            // the check off.
                            if (getTargetMtuSize() > 0 && (event.value.second as BleGattEntity).mtuSize < getTargetMtuSize()) {
                                LogManager.ILog.loge(
                                    selfTagName,
                                    "连接成功，mtu验证失败，${(event.value.second as BleGattEntity).mtuSize} < ${getTargetMtuSize()}"
                                )
                                event.onError(BleException(BleException.ErrorCode.CheckMtuFail))
                            } else {
                                onConnectSuccessListener?.invoke()
                                LogManager.ILog.logd(selfTagName, "连接成功，准备写数据")
                                // Writes the current packet. If the request is rejected, it sleeps
                                // 100 ms on the calling thread and tries once more, then fails
                                // with the error from writeCharacteristic or with
                                // BleException(153L). Acceptance only means the request was
                                // queued, and event 2 is what advances to the next packet.
                                writeAction = { bluetoothGattCharacteristic ->
                                    var writeResult = writeCharacteristic(
                                        (event.value.second as BleGattEntity).bluetoothGatt!!,
                                        bluetoothGattCharacteristic,
                                        dataList[dataIndex]
                                    )
                                    if (writeResult.first) {
                                        LogManager.ILog.logd(selfTagName, "写数据请求成功，dataIndex:$dataIndex")
                                        // Passes the entity to the subscriber, which acts on it
                                        // only when writeFinish is set or reply data is present.
                                        event.onNextComplete(bleTaskEntity)
                                    } else {
                                        LogManager.ILog.loge(
                                            selfTagName,
                                            "写数据请求失败，dataIndex:$dataIndex,延迟100ms再次尝试"
                                        )
                                        Thread.sleep(100L)
                                        writeResult = writeCharacteristic(
                                            (event.value.second as BleGattEntity).bluetoothGatt!!,
                                            bluetoothGattCharacteristic,
                                            dataList[dataIndex]
                                        )
                                        if (writeResult.first) {
                                            LogManager.ILog.logd(
                                                selfTagName,
                                                "延迟100ms写数据请求成功，dataIndex:$dataIndex"
                                            )
                                            event.onNextComplete(bleTaskEntity)
                                        } else {
                                            event.onError(writeResult.second ?: BleException(BleException.ErrorCode.UNKNOWN))
                                        }
                                    }
                                }
                                bleGattEntity = event.value.second as BleGattEntity
                                // Nothing is written when the entity has no write characteristic.
                                bleGattEntity.bluetoothGattCharacteristicForWrite?.let { characteristic ->
                                    if (writeTypeNoResponse) {
                                        // This changes the characteristic object held by the
                                        // cached entity, so a reused connection sees the same
                                        // write type.
                                        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                    }
                                    val mtuSize = bleGattEntity.mtuSize
                                    // Reset to 1 on each connection. dividePackage raises it to
                                    // the number of pieces, because
                                    // bleTaskEntity.bleWriteDataEntity is this same object.
                                    bleWriteDataEntity.totalPackageCount = 1
                                    // Splits only when splitting is enabled and the payload is
                                    // larger than mtuSize. With 50 bytes and an mtuSize of 20,
                                    // dividePackage runs. With 15 bytes, the single-packet branch
                                    // sends the payload whole.
                                    if (autoDividePackage && data.size > mtuSize) {
                                        if (!dividePackage(mtuSize)) {
                                            LogManager.ILog.loge(selfTagName, "connect success, 数据分包失败")
                                            // A failed split ends the task before any packet is
                                            // written.
                                            event.onError(BleException(BleException.ErrorCode.WriteDataDevidePackageFail))
                                        } else {
                                            dataIndex = 0
                                            writeAction.invoke(characteristic)
                                        }
                                    } else {
                                        // dataList is rebuilt here, so a list left over from a
                                        // reused object cannot leak into this task.
                                        dataList.clear()
                                        dataList.add(data)
                                        dataIndex = 0
                                        writeAction.invoke(characteristic)
                                    }
                                }
                            }
                        } else if (event.value.first == 2) {
                            LogManager.ILog.logd(selfTagName, "写数据成功,dataIndex:$dataIndex")
                            // Records which packet was confirmed. writeFinish becomes true at the
                            // last index. With 3 packets, the confirmations at 0 and 1 each send
                            // the next packet after 70 ms, and the confirmation at 2 ends the
                            // writing.
                            bleWriteDataEntity.index = dataIndex
                            bleWriteDataEntity.indexData = dataList[dataIndex]
                            bleWriteDataEntity.writeFinish = dataIndex >= dataList.size - 1
                            if (dataIndex >= dataList.size - 1) {
                                LogManager.ILog.logd(selfTagName, "数据写入完成")
                                bleWriteDataEntity.writeFinish = true
                                // For SINGLE and MULTI tasks, the reply timers start after the
                                // last packet, each only if it is not already set. A next-package
                                // timer that the completion callback has already started is kept.
                                if (listOf(BleTaskType.SINGLE, BleTaskType.MULTI).contains(getBleTaskType())) {
                                    LogManager.ILog.logd(
                                        selfTagName,
                                        "write end,waitNextPackageDisposable check,waitNextPackageDisposable:$waitNextPackageDisposable,waitPackageFinishDisposable:$waitPackageFinishDisposable"
                                    )
                                    if (waitNextPackageDisposable == null) {
                                        val tag =
                                            "write end,等待回复下一包数据设置的超时，超时时间：${getReceiveDataTimeoutInterval()}"
                                        waitNextPackageDisposable =
                                            buildReceiveDispose(good, waitPackageFinishDisposable, tag)
                                        LogManager.ILog.logd(
                                            selfTagName,
                                            "$tag，waitNextPackageDisposable:$waitNextPackageDisposable"
                                        )
                                    }
                                    if (waitPackageFinishDisposable == null) {
                                        val tag =
                                            "write end,整个任务设置的超时，超时时间：${getReceiveDataFinishTimeoutInterval()}"
                                        // defer creates the timer at subscription. When it fires
                                        // on the io scheduler, it marks the whole-task timeout,
                                        // cancels the next-package timer, and fails the outer good
                                        // with BleException(82L).
                                        waitPackageFinishDisposable = Observable.defer {
                                            Observable.timer(
                                                getReceiveDataFinishTimeoutInterval(),
                                                TimeUnit.MILLISECONDS,
                                                Schedulers.io()
                                            )
                                        }.subscribe({
                                            waitPackageFinishTimeout = true
                                            LogManager.ILog.logd(selfTagName, "接收数据任务超时")
                                            waitNextPackageDisposable?.let {
                                                if (!it.isDisposed) {
                                                    LogManager.ILog.logd(
                                                        selfTagName,
                                                        "waitPackageFinishDisposable timeout, waitNextPackageDisposable is canceled,waitNextPackageDisposable:$waitNextPackageDisposable"
                                                    )
                                                    it.dispose()
                                                }
                                            }
                                            good.onError(BleException(BleException.ErrorCode.ReceiveDataTaskTimeout))
                                        }, { th ->
                                            LogManager.ILog.loge(
                                                selfTagName,
                                                "waitPackageFinishDisposable err:${th.stackTraceToString()}"
                                            )
                                        })
                                        LogManager.ILog.logd(
                                            selfTagName,
                                            "$tag，waitPackageFinishDisposable:$waitPackageFinishDisposable"
                                        )
                                    }
                                }
                            } else {
                                LogManager.ILog.logd(selfTagName, "有续包，延迟70ms写入下一包数据")
                                // Sleeps 70 ms on the event's thread, then increments dataIndex so
                                // that writeAction sends the next element.
                                Thread.sleep(70L)
                                dataIndex++
                                writeAction.invoke(bleGattEntity.bluetoothGattCharacteristicForWrite!!)
                            }
                            // A write-only task reports completion through its own completion
                            // callback once the last packet is confirmed. That callback emits
                            // event 4 and cancels the whole-task timer.
                            if (bleWriteDataEntity.writeFinish && getBleTaskType() == BleTaskType.ONLYWRITE) {
                                syncTaskFinishAction.invoke(true)
                            }
                            // Passes the updated entity on. The subscriber completes a write-only
                            // task when writeFinish is true.
                            event.onNextComplete(bleTaskEntity)
                        } else if (event.value.first == 3 && event.value.second is ByteArray) {
                            val receivedData = event.value.second as ByteArray
                            LogManager.ILog.logd(
                                selfTagName,
                                "接收到回复的数据:${ByteUtils.parseBytesToHexStringDefault(receivedData)}"
                            )
                            // Replies that arrive after either timer has fired are logged and
                            // dropped. They are not added to allData.
                            if (waitNextPackageTimeout) {
                                LogManager.ILog.loge(selfTagName, "接收数据超时，丢弃数据")
                            } else if (waitPackageFinishTimeout) {
                                LogManager.ILog.loge(selfTagName, "接收数据任务超时，丢弃数据")
                            } else {
                                // A reply cancels the next-package timer. A new one is started
                                // only when the upper layer calls the completion callback with
                                // false, because the write-end branch skips a field that is not
                                // null.
                                waitNextPackageDisposable?.let {
                                    if (!it.isDisposed) {
                                        LogManager.ILog.logd(
                                            selfTagName,
                                            "receive data timeout check, waitNextPackageDisposable is canceled, waitNextPackageDisposable:$waitNextPackageDisposable"
                                        )
                                        it.dispose()
                                    }
                                }
                                // Replies are appended. After packets of 4 and 6 bytes, allData
                                // holds 10 bytes, index is 1, and indexData is the 6-byte packet.
                                bleReceiveDataEntity.allData = ByteUtils.concatByteArrayList(
                                    mutableListOf(bleReceiveDataEntity.allData, receivedData)
                                )
                                bleReceiveDataEntity.index = receivedDataIndex++
                                bleReceiveDataEntity.indexData = receivedData
                                event.onNextComplete(bleTaskEntity)
                            }
                        } else if (event.value.first == 4) {
                            LogManager.ILog.logd(selfTagName, "接到上层通知任务已完成")
                            // receiveFinish is set only for SINGLE and MULTI tasks. A write-only
                            // task completes through writeFinish instead.
                            if (listOf(BleTaskType.SINGLE, BleTaskType.MULTI).contains(getBleTaskType())) {
                                bleReceiveDataEntity.receiveFinish = true
                            }
                            event.onNextComplete(bleTaskEntity)
                        } else {
                            // Events with any other code, or with a value of the wrong type, are
                            // ignored.
                            LogManager.ILog.loge(selfTagName, "暂时无法处理该消息")
                        }
                    }.subscribe({
                    // Maps the inner emissions onto the outer good. A write-only task finishes
                    // with onNextComplete once writing is done. SINGLE and MULTI tasks emit each
                    // reply with onNext and complete when receiveFinish is set, but only if some
                    // reply has arrived, meaning indexData is not empty.
                    LogManager.ILog.logd(selfTagName, "write,subscribe,success,$it")
                    if (getBleTaskType() == BleTaskType.ONLYWRITE && it.bleWriteDataEntity.writeFinish) {
                        //只写任务不等待回复，只要发送完成即算成功
                        good.onNextComplete(it)
                    } else if (listOf(BleTaskType.SINGLE, BleTaskType.MULTI)
                            .contains(getBleTaskType()) && it.bleReceiveDataEntity.indexData.isNotEmpty()
                    ) {
                        // Finishing takes priority, so the entity that carries receiveFinish is
                        // not also emitted with onNext.
                        if (it.bleReceiveDataEntity.receiveFinish) {
                            //接收完成
                            good.onComplete()
                        } else if (it.currentTastType == 3) {
                            //接收到分包
                            good.onNext(it)
                        }
                    }
                }, { err ->
                    LogManager.ILog.logd(
                        selfTagName,
                        "write,subscribe,fail,${err.stackTraceToString()}"
                    )
                    // Errors from the connection, the MTU check, splitting and writing all end the
                    // outer good here.
                    good.onError(err)
                })
            )
        }
    }

    /**
     * Logs under tagName, which resetLogTag builds from the subclass's simple name.
     */
    fun logd(text: String) {
        LogManager.ILog.logd(tagName, text)
    }

    fun loge(text: String) {
        LogManager.ILog.loge(tagName, text)
    }

    /**
     * Builds the connection observable. It installs the completion callback, reuses or creates
     * this instance's BleGattCallback pointed at the new good, and then, on the main thread, drops
     * any cached connection to the device and any pending gatt before calling connectGatt with
     * autoConnect false over LE. Retries and the timeout come from connectRetry. A final error
     * closes the pending gatt and is passed on as a BleException, with non-Ble errors becoming
     * BleException(153L).
     */
    private fun connect(
        bluetoothDevice: BluetoothDevice,
        bleUUIDEntity: BleUUIDEntity,
        needWrite: Boolean = false,
        needNotification: Boolean = false, requestMtu: Boolean = false,
        taskFinish: (((Boolean) -> Unit) -> Unit),
        syncReceiveTaskDisposable: () -> Unit,
        syncReceiveDisposable: () -> Unit
    ): Observable<Pair<Int, Any>> {
        return connectRetry(
            LineTasks.then<Pair<Int, Any>> { goodConnect ->
                syncTaskFinishAction = { finish ->
                    LogManager.ILog.logd(selfTagName, "connect, finish:$finish")
                    if (finish) {
                        LogManager.ILog.logd(selfTagName, "connect, dataReceiveFinish is called")
                        // On completion, the whole-task timer is cancelled before event 4 is
                        // emitted, so it cannot fire after the task ends.
                        syncReceiveTaskDisposable.invoke()
                        goodConnect.onNextComplete(Pair(4, Any()))
                    } else {
                        syncReceiveDisposable.invoke()
                    }
                }
                taskFinish.invoke(syncTaskFinishAction)
                // The callback is created on the first connect with that call's UUIDs and flags.
                // After that, it is only re-pointed with setGattGood for each new good.
                bleGattCallback = if (bleGattCallback == null) BleGattCallback(
                    bleUUIDEntity,
                    needWrite,
                    needNotification,
                    requestMtu
                ).apply { setGattGood(goodConnect) }
                else bleGattCallback.apply { this?.setGattGood(goodConnect) }
                LogManager.ILog.logd(
                    selfTagName,
                    "connect,bluetoothDevice:$bluetoothDevice,needWrite:$needWrite,needNotification:$needNotification,requestMtu:$requestMtu,bleGattCallback:$bleGattCallback"
                )
                RxUtils.runOnMainThread {
                    // disconnect removes the cached entries and closes the old gatt, and the
                    // previous pending gatt is closed too, so each attempt starts from a single
                    // new gatt.
                    disconnect(bluetoothDevice.address)
                    closePendingConnectGatt("connect start before new connectGatt")
                    // Kept as pendingConnectGatt until event 1 clears it, so that retries,
                    // timeouts and final errors can close it.
                    pendingConnectGatt = bluetoothDevice.connectGatt(
                        AppUtils.app,
                        false,
                        bleGattCallback,
                        BluetoothDevice.TRANSPORT_LE
                    )
                    LogManager.ILog.logd(
                        selfTagName,
                        "connect,connectGatt called,pendingConnectGatt:${pendingConnectGatt}"
                    )
                }
            }
        ).onErrorResumeNext { err: Throwable ->
            closePendingConnectGatt("connect final error")
            err.printStackTrace()
            LogManager.ILog.loge(selfTagName, "connect,onErrorResumeNext,err:${err.stackTraceToString()}")
            return@onErrorResumeNext Observable.error<Pair<Int, Any>>(
                if (err is BleException) err else BleException(BleException.ErrorCode.UNKNOWN)
            )
        }
    }

    /**
     * Retries only errors with the listed codes. For each one it closes the pending gatt, waits
     * 1200 ms, and rethrows, so that retry resubscribes up to retryCount times. Any other error is
     * wrapped as Pair(1, th), which retry does not see, and is turned back into an error after
     * retry. The whole chain is bounded by getConnectTimeoutInterval.
     */
    private fun connectRetry(
        observableIn: Observable<Pair<Int, Any>>,
        retryCount: Long = 3L
    ): Observable<Pair<Int, Any>> {
        // Captured by both the doOnNext and the timeout fallback. It becomes true only when event
        // 1 carries an entity.
        var connectSuccess = false
        return LineTasksExtends.thenObservable(observableIn.onErrorResumeNext { th: Throwable ->
            th.printStackTrace()
            LogManager.ILog.loge(selfTagName, "${th}.message: ${th.message},error:${th.stackTraceToString()}")
            // For example, errCode 56 waits 1200 ms and fails again, which triggers a
            // resubscription, while errCode 153 passes through without a retry.
            if (th is BleException && listOf(
                    BleException.ErrorCode.DisconnetedWhenConnectting,
                    BleException.ErrorCode.ErrorWhenConnectting,
                    BleException.ErrorCode.FindServiceFail,
                    BleException.ErrorCode.ServicesIsEmpty,
                    BleException.ErrorCode.GattWriteDescriptorFail,
                    BleException.ErrorCode.RequestMtuFail
                ).contains(th.errCode)
            ) {
                closePendingConnectGatt("connect retry on errCode:${th.errCode}")
                return@onErrorResumeNext Observable.defer {
                    Observable.timer(1200L, TimeUnit.MILLISECONDS, Schedulers.io())
                }.flatMap {
                    Observable.error<Pair<Int, Any>>(th)
                }
            }
            // Wrapping the error as a value keeps retry from resubscribing on it. The mapping step
            // below turns the value back into an error.
            Observable.just<Pair<Int, Any>>(Pair(1, th))
        }.retry(retryCount).doOnNext {
            if (it.first == 1 && it.second is BleGattEntity) {
                connectSuccess = true
                // The gatt is only forgotten here, not closed, because it is now the live
                // connection.
                clearPendingConnectGatt("connect success")
                LogManager.ILog.logd(selfTagName, "connect success doOnNext called,connectSuccess")
            }
            LogManager.ILog.logd(selfTagName, "connectSuccess:$connectSuccess")
        }) {
            // Unwraps errors that were carried as values, so non-retryable failures reach the
            // caller as errors.
            if (it.second is Throwable) {
                Observable.error<Pair<Int, Any>>(it.second as Throwable)
            } else {
                Observable.just(it)
            }
        }.timeout(getConnectTimeoutInterval(), TimeUnit.MILLISECONDS, LineTasks.then<Pair<Int, Any>> { timeoutGood ->
            LogManager.ILog.logd(
                selfTagName,
                "connect timeout check,connectSuccess:$connectSuccess"
            )
            // RxJava's timeout restarts with every emission, so this fallback runs once no event
            // has arrived within the interval. It fails with BleException(68L) unless the
            // connection succeeded and writing has finished.
            if (!connectSuccess || !bleTaskEntity.bleWriteDataEntity.writeFinish) {
                closePendingConnectGatt("connect timeout")
                timeoutGood.onError(BleException(BleException.ErrorCode.ConnectTimeout))
            }
        })
    }

    /**
     * Only drops the reference after a successful connection, so the connected gatt is not closed
     * later by closePendingConnectGatt.
     */
    private fun clearPendingConnectGatt(reason: String) {
        if (pendingConnectGatt != null) {
            LogManager.ILog.logd(
                selfTagName,
                "clearPendingConnectGatt,reason:$reason,pendingConnectGatt:$pendingConnectGatt"
            )
        }
        pendingConnectGatt = null
    }

    /**
     * Takes the reference and nulls it first, so repeated calls close a given gatt at most once.
     * disconnect and close are tried separately, so a failure in one does not skip the other.
     */
    private fun closePendingConnectGatt(reason: String) {
        val gatt = pendingConnectGatt
        pendingConnectGatt = null
        if (gatt == null) return

        try {
            LogManager.ILog.logd(selfTagName, "closePendingConnectGatt,reason:$reason,pendingGatt:$gatt")
            gatt.disconnect()
        } catch (e: Exception) {
            LogManager.ILog.loge(selfTagName, "closePendingConnectGatt disconnect err:${e.stackTraceToString()}")
        }

        try {
            gatt.close()
        } catch (e: Exception) {
            LogManager.ILog.loge(selfTagName, "closePendingConnectGatt close err:${e.stackTraceToString()}")
        }
    }

    /**
     * Returns false when ByteUtils returns null or an empty list. On success it replaces dataList
     * and sets totalPackageCount on the current task's write entity.
     */
    private fun dividePackage(mtuSize: Int): Boolean {
        val tempList = ByteUtils.parseBytesToBytesListByLength(data, mtuSize) ?: listOf()
        if (tempList.isEmpty()) {
            LogManager.ILog.loge(selfTagName, "dividePackage fail")
            return false
        }
        dataList.clear()
        dataList.addAll(tempList)
        bleTaskEntity.bleWriteDataEntity.totalPackageCount = tempList.size
        return true
    }

    /**
     * Clears the next-package timeout flag, so replies are accepted again, and then starts a timer
     * of getReceiveDataTimeoutInterval on io. When it fires, it sets the flag, disposes the
     * whole-task timer passed in, and fails good with BleException(81L). Because that timer is
     * passed as a value, the one that was current at the time of the call is the one that gets
     * cancelled.
     */
    private fun buildReceiveDispose(
        good: LineTasksExtends.Good<BleTaskEntity>,
        waitPackageFinishDisposable: Disposable?,
        tag: String
    ): Disposable {
        waitNextPackageTimeout = false
        // defer creates the timer at subscription, so the interval is read when the subscription
        // starts.
        return Observable.defer {
            Observable.timer(
                getReceiveDataTimeoutInterval(),
                TimeUnit.MILLISECONDS,
                Schedulers.io()
            )
        }.subscribe({
            waitNextPackageTimeout = true
            LogManager.ILog.logd(selfTagName, "$tag,$waitNextPackageDisposable, 接收数据超时")
            waitPackageFinishDisposable?.let {
                if (!it.isDisposed) {
                    LogManager.ILog.logd(
                        selfTagName,
                        "$tag,waitNextPackageDisposable timeout, waitPackageFinishDisposable is canceled,waitPackageFinishDisposable:$waitPackageFinishDisposable"
                    )
                    it.dispose()
                }
            }
            good.onError(
                BleException(BleException.ErrorCode.ReceiveDataTimeout)
            )
        }, {
            // Errors from the timer itself are only logged and do not fail the task.
            LogManager.ILog.loge(
                selfTagName,
                "$tag,$waitNextPackageDisposable, waitNextPackageDisposable err:${it.stackTraceToString()}"
            )
        })
    }

    /**
     * 请求mtu大小
     */
    fun requestMtu(gatt: BluetoothGatt, mtuSize: Int = 512): Observable<Int> {
        /**
         * 重置日志标签
         */
        resetLogTag()
        // Works only on a gatt cached in bleGattEntityList. If the MTU has already been negotiated
        // and is above 20, the entity is emitted at once. Otherwise the entity's callback is
        // re-pointed at this good, and gatt.requestMtu is called.
        val gattEntity = bleGattEntityList.find { it.bluetoothGatt == gatt }
        return LineTasksExtends.then(LineTasks.then<Pair<Int, Any>> { good ->
            if (gattEntity == null || !bleGattEntityList.any { it.bluetoothGatt == gatt }) {
                good.onError(BleException(BleException.ErrorCode.NotConnect))
                return@then
            } else {
                if (gattEntity.requestedMtu && gattEntity.mtuSize > 20) {
                    //已经协商过Mtu
                    LogManager.ILog.logd(selfTagName, "已协商过mtu")
                    good.onNextComplete(Pair(1, gattEntity))
                } else {
                    gattEntity.bleGattCallback?.setGattGood(good)
                    gatt.requestMtu(mtuSize).let { result ->
                        LogManager.ILog.logd(selfTagName, "requestMtu,result:$result")
                        if (!result) {
                            // A request that is rejected at once fails with BleException(57L), and
                            // no callback event is awaited.
                            good.onError(BleException(BleException.ErrorCode.RequestMtuFail))
                        }
                    }
                }
            }
        }) {
            LogManager.ILog.logd(selfTagName, "rquestMtu,gatt state change,$it")
            // The callback reports the result as event 1 with the entity, whose mtuSize is
            // emitted. With auto division enabled, the current payload is split again by that size
            // first, and a failed split gives BleException(74L).
            if (it.value.first == 1 && it.value.second is BleGattEntity) {
                val realMtuSize: Int = (it.value.second as BleGattEntity).mtuSize
                LogManager.ILog.logd(selfTagName, "rquestMtu,realMtuSize,$realMtuSize")
                if (enableAutoDividePackage() && !dividePackage(realMtuSize)) {
                    LogManager.ILog.loge(selfTagName, "requestMtu,数据分包失败")
                    it.onError(BleException(BleException.ErrorCode.WriteDataDevidePackageFail))
                } else {
                    it.onNextComplete(realMtuSize)
                }
            } else {
                // Any other event here fails with BleException(153L).
                it.onError(BleException(BleException.ErrorCode.UNKNOWN))
            }
        }
    }

    /**
     * Stops both reply timers and fails this instance's last outer good with BleException(112L).
     * The connection is left open.
     */
    fun cancelTask() {
        LogManager.ILog.logd(selfTagName, "cancelTask")
        waitNextPackageDisposable.let {
            if (it != null && !it.isDisposed) {
                it.dispose()
                LogManager.ILog.logd(
                    selfTagName,
                    "cancelTask, waitNextPackageDisposable is canceled,waitNextPackageDisposable:$waitNextPackageDisposable"
                )
            }
        }
        waitPackageFinishDisposable.let {
            if (it != null && !it.isDisposed) {
                it.dispose()
                LogManager.ILog.logd(
                    selfTagName,
                    "cancelTask, waitPackageFinishDisposable is canceled,waitPackageFinishDisposable:$waitPackageFinishDisposable"
                )
            }
        }
        mGood?.onError(BleException(BleException.ErrorCode.CanceledByManual))
    }

    /**
     * tagName uses the subclass's simple name, while selfTagName always uses BleManager's. Both
     * are companion fields, so the latest call to write or requestMtu on any instance sets the
     * tags that all instances use.
     */
    private fun resetLogTag() {
        val logTagPrefix = getLogTagPrefix()
        tagName = logTagPrefix + javaClass.simpleName
        selfTagName = logTagPrefix + BleManager::class.java.simpleName
    }

    /**
     * Caches shared by every BleManager instance.
     */
    companion object {
        /**
         * The scan cache used for device reuse. write prunes it by scan time, and disconnect
         * removes a device's entries.
         */
        private val bleDeviceEntityList: ArrayList<BleDeviceEntity> = arrayListOf()
        fun getBleDeviceEntityList() = bleDeviceEntityList

        /**
         * The connection cache used for connection reuse and MTU lookups. disconnect removes the
         * matching entry.
         */
        private val bleGattEntityList: ArrayList<BleGattEntity> = arrayListOf()
        fun getBleGattEntityList() = bleGattEntityList

        private var tagName: String = ""
        private var selfTagName: String = ""
        /**
         * True only when a gatt is cached for the address and the system BluetoothManager lists
         * that address among its GATT connected devices. A missing BluetoothManager counts as not
         * connected.
         */
        fun isConnectedByMac(mac: String): Boolean {
            return getBleGattEntityList().any {
                it.bluetoothGatt?.device?.address == mac && (AppUtils.app.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager?)?.getConnectedDevices(BluetoothProfile.GATT)
                    ?.any { it.address == mac }
                    ?: false
            }
        }

        /**
         * Uses the same two-part check as isConnectedByMac, but returns the matching cached
         * entity, or null when there is none.
         */
        fun getConnectByMac(mac: String): BleGattEntity? {
            return getBleGattEntityList().find {
                it.bluetoothGatt?.device?.address == mac && (AppUtils.app.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager?)?.getConnectedDevices(BluetoothProfile.GATT)
                    ?.any { it.address == mac }
                    ?: false
            }
        }

        /**
         * Falls back to 20 when no live cached connection exists for the address.
         */
        fun getMtuSize(mac: String): Int {
            val bleGatt: BleGattEntity? = getConnectByMac(mac)
            return bleGatt?.mtuSize ?: 20
        }


        /**
         * 切换写特征，将WriteType设置为BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
         * 要先连接才能找特征
         */
        fun setWriteTypeByNoResponse(
            gatt: BluetoothGatt
        ) {
            //设置写特征的WriteType
            if (!getBleGattEntityList().any { it.bluetoothGatt == gatt }) {
                // Throws synchronously when the gatt is not in the connection cache.
                throw BleException(BleException.ErrorCode.NotConnect)
            }
            getBleGattEntityList().find { it.bluetoothGatt == gatt }?.bluetoothGattCharacteristicForWrite?.apply {
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
        }

        /**
         * 底层的写操作封装
         * 返回的Pair<Boolean,BleException?> first:是否写操作成功。second:写操作失败的原因
         */
        private fun writeCharacteristic(
            bluetoothGatt: BluetoothGatt,
            bluetoothGattCharacteristic: BluetoothGattCharacteristic,
            data: ByteArray
        ): Pair<Boolean, BleException?> {
            LogManager.ILog.logd(
                selfTagName,
                "writeCharacteristic,writeType:${bluetoothGattCharacteristic.writeType.let { if (it == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) "WRITE_TYPE_NO_RESPONSE" else "WRITE_TYPE_DEFAULT" }}"
            )

            // setValue puts the packet into the characteristic before the write request. Each
            // rejection maps to its own code, 75L or 76L.
            if (!bluetoothGattCharacteristic.setValue(data)) {
                LogManager.ILog.loge(selfTagName, "设置写入的数据失败")
                return Pair(false, BleException(BleException.ErrorCode.BluetoothGattCharacteristicSetValueFail))
            } else if (!bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic)) {
                LogManager.ILog.loge(selfTagName, "写特征值失败")
                return Pair(false, BleException(BleException.ErrorCode.BluetoothGattWriteCharacteristicFail))
            } else {
                // true only means that the write request was started. The outcome arrives later
                // through the GATT callback.
                return Pair(true, null)
            }
        }

        fun disconnect(mac: String) {
            // Does nothing when no cached gatt matches the address.
            getBleGattEntityList().find { it.bluetoothGatt?.device?.address == mac }?.bluetoothGatt?.let {
                disconnect(it)
            }
        }

        fun disconnect(gatt: BluetoothGatt) {
            // Removes both the scan cache entry and the connection entry before disconnecting and
            // closing. Because of this, the next task for this address has to scan again, since
            // device reuse finds nothing.
            getBleDeviceEntityList().removeIf { it.device.address == gatt.device.address }
            getBleGattEntityList().removeIf { it.bluetoothGatt == gatt }
            gatt.disconnect()
            gatt.close()
        }
    }
}
