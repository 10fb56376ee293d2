/*
 * Gives BLE failures a numeric code and a localized message. The constructor's code is matched
 * against the ErrorCode constants to pick a string resource, which is loaded through the
 * application context into errMsg. That text is then written into Throwable's private
 * detailMessage, so message, toString and printed stack traces show it without overriding
 * getMessage. The class is open, so subclasses get the same lookup, and every instance resolves
 * its text when it is constructed.
 */
package com.brirenor.ble.core

import android.text.TextUtils
import com.brirenor.ble.R
import com.brirenor.tools.system.AppUtils

//自定义蓝牙任务异常
open class BleException(val errCode:Long):Exception(){

    /**
     * Codes are plain Long constants compared by value in the init block. The values are not
     * contiguous, and a constant added here without its own branch below gets the unknown message.
     */
    object ErrorCode{

        //没有获取到蓝牙管理器
        const val NullBluetoothManager = 1L

        //没有获取到蓝牙适配器
        const val NullBluetoothAdapter = 2L

        //设备不支持蓝牙低功耗模式
        const val NotSupportBluetoothLe = 3L

        //应用没有地理位置权限
        const val LocationPermmissionDenied = 16L

        //没有打开地理位置
        const val LocationNotOpen = 17L

        //应用没有蓝牙权限
        const val BlePermmissionDenied = 18L

        //开始扫描失败
        const val StartScanFail = 19L

        //没有找到设备
        const val NotFoundDevice = 20L

        //正在扫描中,不允许进行设备扫描
        const val Scanning = 21L

        //mac地址格式有误或者没有进行扫描设置
        const val MacOrScanFilterParamCheckFail = 22L

        //断开连接,故取消连接
        const val DisconnetedWhenConnectting = 32L

        //连接时发生错误
        const val ErrorWhenConnectting = 33L

        //查找服务失败
        const val FindServiceFail = 34L

        //读取到的服务列表为空
        const val ServicesIsEmpty = 35L

        //没有设置写服务uuid
        const val WriteServiceUUIDEmpty = 36L

        //没有设置写特征uuid
        const val WriteCharacteristicUUIDEmpty = 37L

        //不能匹配到写服务
        const val MatchWriteServiceUUIDFail = 38L

        //不能匹配到写特征
        const val MatchWriteCharacteristicUUIDFail = 39L

        //写特征不允许写操作，请检查特征属性是否有误
        const val WriteCharacteristicCanNotWrite = 40L

        //没有设置通知服务uuid
        const val NotificationServiceUUIDEmpty = 41L

        //没有设置通知特征uuid
        const val NotificationCharacteristicUUIDEmpty = 48L

        //没有设置通知特征的描述uuid
        const val NotificationDescriptorUUIDEmpty = 49L

        //不能匹配到通知服务
        const val MatchNotificationServiceUUIDFail = 50L

        //不能匹配到通知特征
        const val MatchNotificationCharacteristicUUIDFail = 51L

        //不能匹配到通知特征描述
        const val MatchNotificationDescriptorUUIDFail = 52L

        //通知特征不允许通知操作，请检查特征属性是否有误
        const val NotificationCharacteristicCanNotNotify = 53L

        //特征描述设置值失败
        const val DescriptorSetValueFail = 54L

        //gatt设置特征通知失败
        const val GattSetCharacteristicNotificationFail = 55L

        //gatt写特征描述失败
        const val GattWriteDescriptorFail = 56L

        //请求mtu失败
        const val RequestMtuFail = 57L

        //连接超时
        const val ConnectTimeout = 68L

        //检测mtu错误
        const val CheckMtuFail = 69L

        //写入数据分包失败
        const val WriteDataDevidePackageFail = 74L

        //bluetoothgattcharacteristic设置值失败
        const val BluetoothGattCharacteristicSetValueFail = 75L

        //bluetoothgatt写特征失败
        const val BluetoothGattWriteCharacteristicFail = 76L

        //计算校验值失败
        const val CaculateCrcFail = 77L

        //蓝牙错误
        const val BLEERROR = 78L

        //接收数据失败
        const val ReceiveDataFail = 80L

        //接收数据超时
        const val ReceiveDataTimeout = 81L

        //数据接收整体任务流程超时
        const val ReceiveDataTaskTimeout = 82L

        //分析数据异常
        const val AnalysisDataFail = 96L

        //手动导致的取消，功能取消
        const val CanceledByManual = 112L

        //未连接设备
        const val NotConnect = 152L

        //未知错误
        const val UNKNOWN = 153L

    }

    //异常信息
    var errMsg:String = ""

    /**
     * Must stay below the errMsg declaration: Kotlin runs property initializers and init blocks in
     * source order, so an init block placed above would have its result reset to the empty string.
     */
    init {
        // Resolves the text through AppUtils.app, so constructing any BleException depends on that
        // application reference being available. The when expression yields only a resource id,
        // and getString turns it into text for the current locale.
        errMsg = AppUtils.app.getString(when (errCode) {
                // Each branch compares errCode with one constant; for example, BleException(2L)
                // matches NullBluetoothAdapter and gets base_ble_code_null_bluetooth_adapter. If
                // two constants ever shared a value, only the first matching branch would be
                // reached.
                ErrorCode.NullBluetoothManager -> {
                    R.string.base_ble_code_null_bluetooth_manager
                }
                ErrorCode.NullBluetoothAdapter -> {
                    R.string.base_ble_code_null_bluetooth_adapter
                }
                // Resource names do not always mirror constant names; for example,
                // NotSupportBluetoothLe uses base_ble_code_not_support_ble, so search by resource
                // id when editing texts.
                ErrorCode.NotSupportBluetoothLe -> {
                    R.string.base_ble_code_not_support_ble
                }
                ErrorCode.LocationPermmissionDenied -> {
                    R.string.base_ble_code_location_permission_denied
                }
                ErrorCode.LocationNotOpen -> {
                    R.string.base_ble_code_location_not_enable
                }
                ErrorCode.BlePermmissionDenied -> {
                    R.string.base_ble_code_ble_permission_denied
                }
                ErrorCode.StartScanFail -> {
                    R.string.base_ble_code_start_scan_fail
                }
                ErrorCode.NotFoundDevice -> {
                    R.string.base_ble_code_not_found_device
                }
                ErrorCode.Scanning -> {
                    R.string.base_ble_code_scanning
                }
                ErrorCode.MacOrScanFilterParamCheckFail -> {
                    R.string.base_ble_code_mac_or_scan_filter_param_check_fail
                }
                // The connection-stage codes start here, and each maps to its own string just like
                // the environment and scan codes above.
                ErrorCode.DisconnetedWhenConnectting -> {
                    R.string.base_ble_code_disconnect_when_connectting
                }
                ErrorCode.ErrorWhenConnectting -> {
                    R.string.base_ble_code_error_when_connectting
                }
                ErrorCode.FindServiceFail -> {
                    R.string.base_ble_code_find_service_fail
                }
                ErrorCode.ServicesIsEmpty -> {
                    R.string.base_ble_code_services_is_empty
                }
                ErrorCode.WriteServiceUUIDEmpty -> {
                    R.string.base_ble_code_write_services_uuid_is_empty
                }
                ErrorCode.WriteCharacteristicUUIDEmpty -> {
                    R.string.base_ble_code_write_characteristics_uuid_is_empty
                }
                ErrorCode.MatchWriteServiceUUIDFail -> {
                    R.string.base_ble_code_match_write_services_uuid_fail
                }
                ErrorCode.MatchWriteCharacteristicUUIDFail -> {
                    R.string.base_ble_code_match_write_characteristics_uuid_fail
                }
                ErrorCode.WriteCharacteristicCanNotWrite -> {
                    R.string.base_ble_code_write_characteristics_uuid_cannot_write
                }
                ErrorCode.NotificationServiceUUIDEmpty -> {
                    R.string.base_ble_code_notification_services_uuid_is_empty
                }
                ErrorCode.NotificationCharacteristicUUIDEmpty -> {
                    R.string.base_ble_code_notification_characteristics_uuid_is_empty
                }
                ErrorCode.NotificationDescriptorUUIDEmpty -> {
                    R.string.base_ble_code_notification_characteristics_descriptor_uuid_is_empty
                }
                ErrorCode.MatchNotificationServiceUUIDFail -> {
                    R.string.base_ble_code_match_notification_services_uuid_fail
                }
                ErrorCode.MatchNotificationCharacteristicUUIDFail -> {
                    R.string.base_ble_code_match_notification_characteristics_uuid_fail
                }
                ErrorCode.MatchNotificationDescriptorUUIDFail -> {
                    R.string.base_ble_code_match_notification_characteristics_descriptor_uuid_fail
                }
                ErrorCode.NotificationCharacteristicCanNotNotify -> {
                    R.string.base_ble_code_notification_characteristics_cannot_notify
                }
                ErrorCode.DescriptorSetValueFail -> {
                    R.string.base_ble_code_descriptor_set_value_fail
                }
                ErrorCode.GattSetCharacteristicNotificationFail -> {
                    R.string.base_ble_code_gatt_set_characteristic_notification_fail
                }
                ErrorCode.GattWriteDescriptorFail -> {
                    R.string.base_ble_code_gatt_write_descriptor_fail
                }
                ErrorCode.RequestMtuFail -> {
                    R.string.base_ble_code_request_mtu_fail
                }
                ErrorCode.ConnectTimeout -> {
                    R.string.base_ble_code_connect_timeout
                }
                ErrorCode.CheckMtuFail -> {
                    R.string.base_ble_code_check_mtu_fail
                }
                ErrorCode.WriteDataDevidePackageFail -> {
                    R.string.base_ble_code_write_data_devide_package_fail
                }
                ErrorCode.BluetoothGattCharacteristicSetValueFail -> {
                    R.string.base_ble_code_bluetooth_gatt_characteristic_set_value_fail
                }
                ErrorCode.BluetoothGattWriteCharacteristicFail -> {
                    R.string.base_ble_code_bluetooth_gatt_write_characteristic_fail
                }
                ErrorCode.CaculateCrcFail -> {
                    R.string.base_ble_code_caculate_crc_fail
                }
                // BLEERROR has its own text, separate from UNKNOWN, which has no branch of its
                // own.
                ErrorCode.BLEERROR -> {
                    R.string.base_ble_code_bleerror
                }
                ErrorCode.ReceiveDataFail -> {
                    R.string.base_ble_code_receive_data_fail
                }
                ErrorCode.ReceiveDataTimeout -> {
                    R.string.base_ble_code_receive_data_timeout
                }
                ErrorCode.ReceiveDataTaskTimeout -> {
                    R.string.base_ble_code_receive_data_task_timeout
                }
                ErrorCode.AnalysisDataFail -> {
                    R.string.base_ble_code_analysis_data_fail
                }
                // A manual cancel is also raised as a BleException with its own text; only errCode
                // tells it apart from a real failure.
                ErrorCode.CanceledByManual -> {
                    R.string.base_ble_code_canceled_by_manual
                }
                ErrorCode.NotConnect -> {
                    R.string.base_ble_code_not_connect
                }
                else -> {
                    // Catches UNKNOWN (153) and any value not listed, such as 4L or a negative
                    // code, so every code resolves to some resource id.
                    R.string.base_ble_code_unknown
                }
            })

        //通过反射写入detailMessage，使message返回错误信息
        if(!TextUtils.isEmpty(errMsg)){
            // Reached only when the resolved text is non-empty; otherwise message stays null, as
            // Exception() leaves it. The field is looked up on Throwable because detailMessage is
            // declared there, not on Exception or this class.
            val detailMessage = Throwable::class.java.getDeclaredField("detailMessage")
            // detailMessage is private in Throwable, so access has to be opened before it can be
            // set.
            detailMessage.isAccessible = true
            // Writes onto this instance. Afterwards message returns errMsg, and toString and
            // printed stack traces, which read the message, show the same text.
            detailMessage.set(this,errMsg)
        }
    }
}
