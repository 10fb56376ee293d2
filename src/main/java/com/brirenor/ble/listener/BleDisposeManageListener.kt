/*
 * Exposes a shared list of RxJava disposables, which may hold nulls.
 */
package com.brirenor.ble.listener

import io.reactivex.disposables.Disposable
import java.util.ArrayList

interface BleDisposeManageListener {
    fun getDisposeManager(): ArrayList<Disposable?>
}
