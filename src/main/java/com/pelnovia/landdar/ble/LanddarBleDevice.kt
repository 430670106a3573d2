/*
 * Describes one scanned device for the scan-result event. identifier is its address, later passed
 * to connect. name and serialNumber can be null, the latter when no nonzero serial is advertised.
 */
package com.pelnovia.landdar.ble

import com.facebook.react.bridge.WritableNativeMap
import com.pelnovia.landdar.base.LanddarMappable

data class LanddarBleDevice(
    val identifier: String,
    val name: String?,
    val serialNumber: Int?,
    val rssi: Int,
): LanddarMappable {
    private object Key {
        const val IDENTIFIER = "identifier"
        const val NAME = "name"
        const val SERIAL_NUMBER = "serialNumber"
        const val RSSI = "rssi"
    }

    override fun populateMap(map: WritableNativeMap) {
        map.put(Key.IDENTIFIER, identifier)
        map.put(Key.NAME, name)
        map.put(Key.SERIAL_NUMBER, serialNumber)
        map.put(Key.RSSI, rssi)
    }
}
