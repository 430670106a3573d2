package com.pelnovia.landdar.ble

/**
 * 16-bit manufacturer id, private to this file.
 */
private const val SEND_SOLUTIONS_MANUFACTURER_ID = 0x02D6
