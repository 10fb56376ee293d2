/*
 * Test stand-in for the remote Bluetooth LE device. Robolectric's Bluetooth shadows play the
 * phone's adapter and scanner; this class plays the device on the other side of the link: it
 * advertises under a name, serves a GATT table with a write and a notify characteristic, keeps
 * every packet that the phone writes to it, and notifies replies. Like a real link, it reports
 * connection state changes to the phone's callback later, on the main looper, not inside the call
 * that caused them.
 */
package com.brirenor.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brirenor.ble.core.BleException
import com.brirenor.ble.core.BleManager
import com.brirenor.ble.entity.BleUUIDEntity
import com.brirenor.tools.system.AppUtils
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager
import java.util.UUID

class TestDevice(
    val mac: String = "AA:BB:CC:DD:EE:01",
    name: String? = "BLE-Scale",
    writeProperties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE,
    notifyProperties: Int = BluetoothGattCharacteristic.PROPERTY_NOTIFY
) {
    val device = adapter.getRemoteDevice(mac)!!
    val service = BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val writeChar = BluetoothGattCharacteristic(UUID.fromString(WRITE), writeProperties, 0)
    val notifyChar = BluetoothGattCharacteristic(UUID.fromString(NOTIFY), notifyProperties, 0)

    // Every packet the phone wrote, in order
    val received = mutableListOf<ByteArray>()
    var connections = 0
    var gatt: BluetoothGatt? = null
    // The largest MTU the device grants, whatever the phone asks for
    var maxMtu = 512
    private lateinit var phone: BluetoothGattCallback

    init {
        name?.let { shadowOf(device).setName(it) }
        notifyChar.addDescriptor(BluetoothGattDescriptor(UUID.fromString(DESCRIPTOR), 0))
        service.addCharacteristic(writeChar)
        service.addCharacteristic(notifyChar)
        shadowOf(device).setGattConnectionInterceptor { g ->
            connections++
            gatt = g
            phone = shadowOf(g).gattCallback
            shadowOf(g).setGattCallback(Link())
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(notifyChar)
            main.post {
                shadowOf(g).notifyConnection(mac)
                shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
            }
        }
    }

    fun advertise(advert: ByteArray = ADVERT, rssi: Int = -50) {
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos())
            )
        }
    }

    fun reply(bytes: ByteArray) {
        @Suppress("DEPRECATION")
        notifyChar.value = bytes
        phone.onCharacteristicChanged(gatt!!, notifyChar, bytes)
    }

    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post { phone.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            phone.onDescriptorWrite(g, d, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(g, minOf(mtu, maxMtu), status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            received.add(c.value.copyOf())
            phone.onCharacteristicWrite(g, c, status)
        }
    }

    companion object {
        const val SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val WRITE = "0000fff2-0000-1000-8000-00805f9b34fb"
        const val NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb"
        const val DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb"
        val UUIDS = BleUUIDEntity(SERVICE, WRITE, SERVICE, NOTIFY, DESCRIPTOR)
        val ADVERT = byteArrayOf(0x02, 0x01, 0x06, 0x03, 0x03, 0xF0.toByte(), 0xFF.toByte())

        private val main get() = Handler(Looper.getMainLooper())
        val app get() = RuntimeEnvironment.getApplication()
        val bluetoothManager get() = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter get() = bluetoothManager.adapter

        // The phone as a caller sets it up: LE present, permissions granted, caches empty
        fun setUpPhone() {
            AppUtils.app = app
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            ShadowBluetoothManager.reset()
            BleManager.getBleDeviceEntityList().clear()
            BleManager.getBleGattEntityList().clear()
        }
    }
}

// The code of a BleException that ended a stream
fun code(error: Throwable) = (error as BleException).errCode

// Runs the main looper until done() holds or the time is up
fun waitUntil(timeoutMillis: Long = 5_000L, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10L)
    }
}

// Subscribes, then waits for the stream's end, running eachRound on every round
fun <T : Any> Observable<T>.await(timeoutMillis: Long = 5_000L, eachRound: () -> Unit = {}): TestObserver<T> {
    val observer = test()
    waitUntil(timeoutMillis) { eachRound(); observer.isTerminated }
    return observer
}
