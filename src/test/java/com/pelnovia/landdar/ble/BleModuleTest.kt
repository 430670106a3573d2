package com.pelnovia.landdar.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.ReadableMap
import com.pelnovia.landdar.JsCallback
import com.pelnovia.landdar.MainActivity
import com.pelnovia.landdar.ReactSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BleModuleTest {
    private val onSuccess = JsCallback()
    private val onFailure = JsCallback()

    private fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun setBluetoothEnabled(enabled: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled)

    @Test
    fun initializeFailsWithTheOneReasonThenSucceedsForGood() {
        ReactSide.start()
        val ble = ReactSide.module<BleModule>()
        fun rejectReason(): List<Boolean> {
            onFailure.calls.clear()
            ble.initialize(onSuccess, onFailure)
            val reason = onFailure.calls.single()[0] as ReadableMap
            return listOf("noPermission", "noBluetooth", "bluetoothDisabled").map { reason.getBoolean(it) }
        }

        assertEquals(listOf(true, false, false), rejectReason())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf(true, false, false), rejectReason())
        grantLocation()
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf(false, true, false), rejectReason())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        setBluetoothEnabled(false)
        assertEquals(listOf(false, false, true), rejectReason())
        assertEquals(0, onSuccess.calls.size)
        onFailure.calls.clear()

        setBluetoothEnabled(true)
        ble.initialize(onSuccess, onFailure)
        setBluetoothEnabled(false)
        ble.initialize(onSuccess, onFailure)
        assertEquals(listOf(emptyList<Any?>(), emptyList()), onSuccess.calls)
        assertEquals(0, onFailure.calls.size)
    }

    @Test
    fun enableBluetoothAsksTheSystemAndReportsTheActivityResult() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val ble = ReactSide.module<BleModule>()
        ble.enableBluetooth(onSuccess, onFailure)
        assertEquals(listOf(listOf("No Activity")), onFailure.calls)

        val activity = shadowOf(controller.start().resume().get())
        ble.enableBluetooth(onSuccess, onFailure)
        val request = activity.nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(emptyList<Any?>()), onSuccess.calls)

        ble.enableBluetooth(onSuccess, onFailure)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf("No Activity"), listOf("ENABLE_BLUETOOTH Result NOT OK: 0")), onFailure.calls)
        assertEquals(1, onSuccess.calls.size)
    }
}
