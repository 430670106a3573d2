/*
 * Reports why BLE initialization failed as a map for React Native, with one boolean per cause.
 * initialize sets exactly one flag and leaves the others false, and populateMap always writes all
 * three keys.
 */
package com.pelnovia.landdar.ble

import com.facebook.react.bridge.WritableNativeMap
import com.pelnovia.landdar.base.LanddarMappable

data class BleInitializeRejectReason(
    val noPermission: Boolean = false,
    val noBluetooth: Boolean = false,
    val bluetoothDisabled: Boolean = false,
): LanddarMappable {
    private object Key {
        const val NO_PERMISSION = "noPermission"
        const val NO_BLUETOOTH = "noBluetooth"
        const val BLUETOOTH_DISABLED = "bluetoothDisabled"
    }

    override fun populateMap(map: WritableNativeMap) {
        map.put(Key.NO_PERMISSION, noPermission)
        map.put(Key.NO_BLUETOOTH, noBluetooth)
        map.put(Key.BLUETOOTH_DISABLED, bluetoothDisabled)
    }
}
