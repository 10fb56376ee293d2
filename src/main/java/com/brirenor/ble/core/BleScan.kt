/*
 * Runs one Bluetooth LE scan as an RxJava Observable of BleDeviceEntity results, with an optional
 * target filter, per-scan dedupe, a timeout and retries. start() creates a handler thread, marks
 * the scan active and starts the system scanner on the main thread. The ScanCallback then posts
 * each result onto that handler thread, where it is filtered and pushed into the captured good
 * emitter. Each emitted device is recorded in foundDeviceList and in the shared
 * BleManager.bleDeviceEntityList. stop() tears down the scanner, handler and thread and clears
 * isScanning, which every posted callback checks first, so late results are ignored.
 */
package com.brirenor.ble.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils

import com.brirenor.ble.entity.BleDeviceEntity
import com.brirenor.ble.entity.BleScanEntity
import com.brirenor.extend.reactive.LineTasks
import com.brirenor.extend.reactive.LineTasksExtends
import com.brirenor.extend.reactive.LineTasksExtends.thenObservable
import com.brirenor.extend.reactive.RxUtils
import com.brirenor.log.LogManager
import com.brirenor.tools.data.ByteUtils

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
class BleScan(val bleScanEntity: BleScanEntity) {
    /**
     * Read without an initialisation check in start, stop and the failure retry, so it must be
     * assigned before start() is called; being lateinit, reading it earlier throws.
     */
    lateinit var bluetoothAdapter: BluetoothAdapter

    //正在扫描中
    private var isScanning = false

    //是否找到了设备
    private var foundDevice = false

    /**
     * Emitter captured when start() is subscribed. The scan callback, the failure handler and
     * stop() all report through it, so it holds only the latest scan's emitter.
     */
    private lateinit var good: LineTasksExtends.Good<BleDeviceEntity>

    //找到的所有的蓝牙列表
    val foundDeviceList: ArrayList<BleDeviceEntity> = ArrayList()

    /**
     * Built once on the first start and reused afterwards, so stopScan is always passed the same
     * instance that startScan registered.
     */
    private var scanCallback: ScanCallback? = null

    /**
     * Created fresh for each start(). mHandler is only set once its looper is prepared; until
     * then, results posted through mHandler?. are silently dropped.
     */
    private var mHandlerThread: HandlerThread? = null
    private var mHandler: Handler? = null

    fun buildScanCallback() {
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // Posting moves all filtering and list lookups onto the single scan thread, so
                // they run one at a time.
                mHandler?.post {
                    if (isScanning.not()) {
                        //防止在扫描结束后，还收到扫描的回调
                        return@post
                    }
                    if (result != null && result.device != null) {
                        val rssi = result.rssi
                        // A missing scan record becomes an empty array, so the filter and the hex
                        // log always receive a non-null array.
                        val scanRecord: ByteArray = result.scanRecord?.bytes ?: ByteArray(0)
                        val device = result.device
                        val nameFromAd = result.scanRecord?.deviceName
                        logd(
                            "扫描到设备" + "，deviceMac=" + result.device.address + ",deviceName=" + result.device.name + ",nameFromAd=" + nameFromAd
                                    + ", rssi=" + rssi + ", scanRecord size=" + scanRecord.size
                                    + ",content=" + ByteUtils.parseBytesToHexStringDefault(scanRecord)
                        )

                        // Unnamed devices are dropped before the filter runs, even if the filter
                        // would have accepted them.
                        if (TextUtils.isEmpty(nameFromAd) && TextUtils.isEmpty(device.name)) {
                            //设备名为空的不返回
                            return@post
                        }
                        if (bleScanEntity.bleScanFilter != null) {
                            // Once a target has been accepted while a filter is set, every later
                            // result is dropped here.
                            if (foundDevice) {
                                //已经扫描到设备了
                                LogManager.ILog.logi(TAG, "已找到设备，设备" + device + "被过滤")
                                return@post
                            }
                        }

                        val scanDevice = BleDeviceEntity(
                            device,
                            rssi,
                            scanRecord,
                            System.currentTimeMillis()
                        )
                        // With foundTargetDeviceReturnIm set, the first match ends the scan. stop
                        // runs with complete=false so that good is not completed before the device
                        // is handed over through onNextComplete.
                        if (bleScanEntity.bleScanFilter?.invoke(device, rssi, scanRecord) == true) {
                            if (bleScanEntity.foundTargetDeviceReturnIm) {
                                foundDevice = true
                                //找到了设备，中断搜索
                                stop("BleScan found device", false)
                                good.onNextComplete(scanDevice)
                                return@post
                            }
                        }

                        // Without foundTargetDeviceReturnIm, a matching device falls through to
                        // the dedupe step and a non-matching one stops here. The filter is invoked
                        // a second time for the same result.
                        if (bleScanEntity.bleScanFilter != null) {
                            if (bleScanEntity.bleScanFilter?.invoke(
                                    device,
                                    rssi,
                                    scanRecord
                                ) == false
                            ) {
                                //被过滤
                                return@post
                            }
                        }

                        val findDevice = foundDeviceList.find { it.device.address == device.address }

                        // With filterRepeatFlag set, a device already in foundDeviceList is not
                        // emitted again. For example, two adverts from one address yield one item,
                        // while with the flag off both are emitted. The list is filled by doOnNext
                        // in start().
                        if (!bleScanEntity.filterRepeatFlag || findDevice == null) {
                            good.onNext(scanDevice)
                        }
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                loge("扫描失败，errorCode=$errorCode")
                // Only the failure that the log names as a registration failure (errorCode 2) is
                // retried, and only while still scanning. The scanner is stopped after 200 ms and
                // restarted 800 ms later, 1000 ms after the failure in total.
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && isScanning) {
                    loge("扫描注册失败(errorCode=2)，延迟800ms后重试")
                    // 200ms后先停止扫描，再延迟 800ms 后重试
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Both delayed steps check isScanning first, so a stop() in between cancels
                    // the restart.
                    mainHandler.postDelayed({
                        if (!isScanning) {
                            return@postDelayed
                        }
                        try {
                            val scanner =
                                bluetoothAdapter.bluetoothLeScanner
                            scanner?.stopScan(this)
                        } catch (ignored: Exception) {
                        }
                        // 再延迟 800ms
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isScanning) {
                                return@postDelayed
                            }
                            try {
                                logd("errorCode=2 延迟重试startScan")
                                val scanner =
                                    bluetoothAdapter.bluetoothLeScanner
                                // Uses the same settings as start(), so the retried scan behaves
                                // like the first one.
                                scanner?.startScan(
                                    emptyList(),
                                    ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .setReportDelay(0L)
                                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                        .build(),
                                    this
                                )
                            } catch (e: Exception) {
                                loge("延迟重试startScan失败: " + e.message)
                                // A failed restart stops the scan and ends the stream with the same
                                // BleException(19L) as an unretried failure.
                                stop("scan restart failed", false)
                                good.onError(BleException(BleException.ErrorCode.StartScanFail))
                            }
                        }, SCAN_RESTART_DELAY_MS)
                    }, 200)
                } else {
                    // Any other failure code, or any failure after the scan was stopped, errors
                    // the stream immediately, once stop() has ended a scan that still runs.
                    stop("scan failed,errorCode:$errorCode", false)
                    good.onError(BleException(BleException.ErrorCode.StartScanFail))
                }
            }

        }
    }

    /**
     * 开始扫描
     */
    fun start(): Observable<BleDeviceEntity> {
        // A second start while a scan is running is rejected with an error Observable rather than
        // a restart, leaving the running scan untouched.
        if (isScanning) {
            loge("scanning,waint...")
            return Observable.error(BleException(BleException.ErrorCode.Scanning))
        }
        return LineTasks.then<BleDeviceEntity> {
            good = it
            logd("start,good:$good")

            // Per-scan state is reset inside the subscription, so each subscriber starts with an
            // empty result list.
            foundDevice = false
            foundDeviceList.clear()

            mHandlerThread = object : HandlerThread("蓝牙扫描处理线程") {
                override fun onLooperPrepared() {
                    mHandler = Handler(looper)
                }
            }
            mHandlerThread?.start()
            // Set before startScan is posted to the main thread, so incoming results and stop()
            // already see the scan as active.
            isScanning = true
            RxUtils.runOnMainThread {
                // Without an LE scanner, for example while Bluetooth is off, the scan is stopped
                // and the stream errors instead of starting.
                if (bluetoothAdapter.bluetoothLeScanner == null) {
                    stop("no LE scanner", false)
                    good.onError(BleException(BleException.ErrorCode.StartScanFail))
                    return@runOnMainThread
                }
                if (scanCallback == null) {
                    buildScanCallback()
                }
                logd("开始扫描,scanCallback:$scanCallback")
                if (scanCallback == null) {
                    loge("scanCallback is null")
                    good.onError(BleException(BleException.ErrorCode.StartScanFail))
                    return@runOnMainThread
                }
                // No ScanFilter is passed, so every advert reaches the callback and all filtering
                // happens there. A report delay of 0 delivers each result at once instead of
                // batching.
                bluetoothAdapter.bluetoothLeScanner.startScan(
                    emptyList(),
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                    scanCallback
                )
            }
        }.doOnNext {
            //添加到本次扫描找到的设备列表
            foundDeviceList.add(it)
            // BleManager.bleDeviceEntityList keeps the first entity per address across scans, so a
            // later sighting's rssi and record do not replace the cached one.
            if (BleManager.getBleDeviceEntityList().find { item -> item.device.address == it.device.address } == null) {
                //缓存列表中还没有该设备时才添加
                BleManager.getBleDeviceEntityList().add(it)
            }
        }.compose {
            // RxJava's timeout restarts its timer after every item, so scanPeriodTime bounds the
            // gap between results, not the total scan time. For example, with 5000 ms and a device
            // every 3 s, it never fires.
            if (bleScanEntity.scanPeriodTime > 0) {
                //倒计时后停止搜索
                return@compose it.timeout(
                    bleScanEntity.scanPeriodTime,
                    TimeUnit.MILLISECONDS,
                    LineTasks.then<Int> { timeoutGood ->
                        stop("not found device,may by retry", false)
                        // The fallback stops the scanner without completing good, then switches
                        // the stream to BleException(20L), which the retry below can catch.
                        timeoutGood.onNextComplete(1)
                    }.thenObservable {
                        // 超时未找到设备，以错误结束本次扫描
                        Observable.error<BleDeviceEntity>(BleException(BleException.ErrorCode.NotFoundDevice))
                    })
            }
            return@compose it
        }.compose {
            //重试
            if (bleScanEntity.maxScanCount > 1) {
                // retry(n) resubscribes after an error up to n times. For example, maxScanCount 3
                // allows two retries, three attempts in all. Values of 1 or less leave errors
                // unretried.
                it.retry((bleScanEntity.maxScanCount - 1).toLong())
            } else {
                it
            }
        }
    }

    /**
     * 停止扫描
     */
    fun stop(tag: String? = "", complete: Boolean = true) {
        logd("stop,tag:$tag")
        // Makes stop idempotent: a second call, or one made before any start, only logs and never
        // touches good.
        if (!isScanning) {
            loge("stop,but isScanning is false")
            return
        }
        logd("stop,stopScan,bluetoothAdapter:$bluetoothAdapter,bluetoothAdapter.bluetoothLeScanner:${bluetoothAdapter.bluetoothLeScanner},scanCallback:$scanCallback")
        if (bluetoothAdapter != null && bluetoothAdapter.bluetoothLeScanner != null && scanCallback != null) {
            bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
            logd("stop,stopScan is called")
        } else {
            loge("stop,stopScan is not called")
        }
        // Dropping queued posts and the handler ends result processing, even for callbacks already
        // posted.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        mHandlerThread?.quit()
        mHandlerThread = null
        isScanning = false

        // complete=false is used by the internal stops (target found, timeout), which finish the
        // stream themselves.
        if (complete) {
            good.onComplete()
        }
    }

    private fun logd(message: String) {
        LogManager.ILog.logd(TAG, message)
    }

    private fun loge(message: String) {
        LogManager.ILog.loge(TAG, message)
    }

    companion object {
        /**
         * Pause between stopping and restarting the scanner after a registration failure.
         */
        private const val SCAN_RESTART_DELAY_MS = 800L
        private val TAG = BleScan::class.java.simpleName
    }
}
