/*
 * Wraps characteristic bytes with their hex text, the only form that crosses to JavaScript: values
 * go out under the hex key and come back through it.
 */
package com.pelnovia.landdar.ble

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.pelnovia.landdar.base.LanddarMappable
import com.pelnovia.landdar.base.LanddarMappableCompanion
import com.pelnovia.landdar.hexStringToByteArray
import com.pelnovia.landdar.toHex

class LanddarByteArray(
    val value: ByteArray,
    val hex: String = value.toHex()
): LanddarMappable {
    private object Key {
        const val HEX = "hex"
    }

    override fun populateMap(map: WritableNativeMap) {
        map.put(Key.HEX, hex)
    }

    companion object: LanddarMappableCompanion<LanddarByteArray?> {
        override fun fromMap(map: ReadableMap): LanddarByteArray? {
            // Returns null when getString gives no string; otherwise it keeps the caller's text as
            // hex rather than re-encoding the parsed bytes.
            val hex = map.getString(Key.HEX) ?: return null
            return LanddarByteArray(hexStringToByteArray(hex), hex)
        }
    }
}
