/*
 * Lets a Kotlin type turn itself into a React Native bridge map. Implementers fill the map in
 * populateMap, and toMap returns a new map filled that way. The put overloads can be used inside
 * implementers and choose the typed setter from the value's static type.
 */
package com.pelnovia.landdar.base

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

/**
 * Convenience interface for serialization RN bridge stuff into ReadableMap
 */
interface LanddarMappable {
    /**
     * Write serialized values in given map [map]
     */
    fun populateMap(map: WritableNativeMap)

    fun toMap(): WritableMap {
        val m = WritableNativeMap()
        populateMap(m)
        return m
    }

    fun WritableNativeMap.put(key: String, a: ReadableArray) =
            putArray(key, a)

    fun WritableNativeMap.put(key: String, v: Boolean) =
            putBoolean(key, v)

    /**
     * A null number is written as an explicit null entry rather than left out. Float and Int
     * values are routed here, so an Int 3 reaches JavaScript as the number 3.0.
     */
    fun WritableNativeMap.put(key: String, v: Double?) {
        v?.let { putDouble(key, it) } ?:putNull(key)
    }

    fun WritableNativeMap.put(key: String, v: Float?) =
            put(key, v?.toDouble())

    fun WritableNativeMap.put(key: String, i: Int?) =
            put(key, i?.toDouble())

    fun WritableNativeMap.put(key: String, m: ReadableMap) =
            putMap(key, m)

    fun WritableNativeMap.put(key: String, s: String?) =
            putString(key, s)

    fun WritableNativeMap.put(key: String, v: LanddarMappable) = putMap(key, v.toMap())
}
