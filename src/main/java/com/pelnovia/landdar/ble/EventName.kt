/*
 * Event names sent to JavaScript; each is emitted only while its observer count is above zero.
 */
package com.pelnovia.landdar.ble

internal object EventName {
    const val SCAN_RESULT               = "BleScanResult"
    const val DISCONNECTED              = "Disconnected"
    const val STATE_CHAR                = "StateChar"
    const val MESSAGE_CHAR              = "MessageChar"
}
