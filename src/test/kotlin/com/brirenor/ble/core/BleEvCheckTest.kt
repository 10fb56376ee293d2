/*
 * Checks BleEvCheck.check on a phone that setUpPhone configures. With the Bluetooth LE feature
 * present, it should emit the adapter and complete. With the feature switched off, it should fail
 * with NotSupportBluetoothLe.
 */
package com.brirenor.ble.core

import android.content.pm.PackageManager
import com.brirenor.ble.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleEvCheckTest {

    @Before
    fun setUp() = TestDevice.setUpPhone()

    @Test
    fun emitsTheAdapterWhenBluetoothLeIsThere() {
        BleEvCheck.check(TestDevice.app).test().assertResult(TestDevice.adapter)
    }

    @Test
    fun failsWithCode3WithoutTheLeFeature() {
        // Overrides the feature that setUpPhone turned on, for this test only.
        shadowOf(TestDevice.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        val error = BleEvCheck.check(TestDevice.app).test().errors().single() as BleException
        assertEquals(BleException.ErrorCode.NotSupportBluetoothLe, error.errCode)
    }
}
