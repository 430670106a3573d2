package com.pelnovia.landdar.base

import com.facebook.react.bridge.ReadableMap

/**
 * Convenience interface for deserialization RN bridge stuff into T object
 */
interface LanddarMappableCompanion<T> {
    /**
     * Read value for type [T] from the given [ReadableMap]
     */
    fun fromMap(map: ReadableMap): T
}
