/*
 * Counter event payload that writes its value into a native map under the key newCount.
 */
package com.pelnovia.landdar.counter

import com.facebook.react.bridge.WritableNativeMap
import com.pelnovia.landdar.base.LanddarMappable

data class CountUpdate(val newCount: Double) : LanddarMappable {

    override fun populateMap(map: WritableNativeMap) {
        map.put(Key.NEW_COUNT, newCount)
    }

    private object Key {

        const val NEW_COUNT = "newCount"

    }

}
