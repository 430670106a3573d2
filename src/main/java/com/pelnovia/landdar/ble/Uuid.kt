/*
 * Holds the Land-DAR service and characteristic UUIDs, built by putting each four-hex-digit short
 * id into one fixed 128-bit pattern.
 */
package com.pelnovia.landdar.ble

import java.util.UUID

@Suppress("PrivatePropertyName")
internal object Uuid {
    object Str {
        val SERVICE: String                  = fromUuid16(Sixteen.SERVICE)
        val CHAR_STATE: String               = fromUuid16(Sixteen.CHAR_STATE)
        val CHAR_MESSAGE: String             = fromUuid16(Sixteen.CHAR_MESSAGE)
    }

    object Sixteen {
        const val SERVICE: String                 = "4C44"
        const val CHAR_STATE: String              = "5354"
        const val CHAR_MESSAGE: String            = "4D47"
    }

    // Expands a 16-bit short id into the full 128-bit UUID string
    private val fromUuid16                 = { uuid16: String -> "0000$uuid16-B000-1000-8000-00805F9BD602" }

    /**
     * These must stay below fromUuid16: object properties initialise top to bottom, and reading
     * Str here runs fromUuid16. For example, Sixteen.SERVICE becomes
     * 00004C44-B000-1000-8000-00805F9BD602.
     */
    val SERVICE: UUID                      = UUID.fromString(Str.SERVICE)
    val CHAR_STATE: UUID                   = UUID.fromString(Str.CHAR_STATE)
    val CHAR_MESSAGE: UUID                 = UUID.fromString(Str.CHAR_MESSAGE)
}
