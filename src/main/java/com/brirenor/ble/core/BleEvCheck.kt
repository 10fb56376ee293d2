/*
 * Checks that the device can run Bluetooth LE and emits its BluetoothAdapter, or errors with a
 * BleException. The checks run in order inside one LineTasks step: the system BluetoothManager,
 * then its adapter, then the LE feature flag.
 */
package com.brirenor.ble.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.brirenor.extend.reactive.LineTasks
import com.brirenor.extend.reactive.LineTasksExtends
import io.reactivex.Observable

object BleEvCheck {

    //检测是否支持蓝牙低功耗
    private fun checkSupportBluetoothLe(context:Context):Boolean{
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    //检测蓝牙环境
    fun check(context:Context):Observable<BluetoothAdapter>{
        return LineTasks.then<BluetoothAdapter>{good: LineTasksExtends.Good<BluetoothAdapter> ->
            val bluetoothManager =context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            if(bluetoothManager == null){
                good.onError(BleException(BleException.ErrorCode.NullBluetoothManager))
                // Returning from the lambda after onError stops the later checks, so only the
                // first failure is reported.
                return@then
            }

            val bluetoothAdapter = bluetoothManager.adapter
            if(bluetoothAdapter == null){
                good.onError(BleException(BleException.ErrorCode.NullBluetoothAdapter))
                return@then
            }

            if(!checkSupportBluetoothLe(context)){
                good.onError(BleException(BleException.ErrorCode.NotSupportBluetoothLe))
                return@then
            }

            // Whether Bluetooth is switched on is not checked here, so a disabled adapter is still
            // emitted.
            good.onNextComplete(bluetoothAdapter)
        }
    }
}
