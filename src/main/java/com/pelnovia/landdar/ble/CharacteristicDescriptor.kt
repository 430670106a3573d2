/*
 * Pairs a descriptor with its characteristic, queued for enabling notifications.
 */
package com.pelnovia.landdar.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

data class CharacteristicDescriptor(
    val char: BluetoothGattCharacteristic,
    val descriptor: BluetoothGattDescriptor
)
