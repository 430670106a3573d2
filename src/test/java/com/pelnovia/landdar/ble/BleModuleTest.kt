package com.pelnovia.landdar.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.ReadableMap
import com.pelnovia.landdar.JsCallback
import com.pelnovia.landdar.MainActivity
import com.pelnovia.landdar.ReactSide
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

    private fun initializedBle(): BleModule {
        ReactSide.start()
        grantLocation()
        setBluetoothEnabled(true)
        return ReactSide.module<BleModule>().also { it.initialize(JsCallback(), JsCallback()) }
    }

    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** A Land-DAR device's advertisement, with manufacturer data of company 0x02D6 when given. */
    private fun scanResult(address: String, name: String, manufacturerData: ByteArray?, rssi: Int): ScanResult {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Uuid.SERVICE.leastSignificantBits).putLong(Uuid.SERVICE.mostSignificantBits).array()
        var record = byteArrayOf(17, 0x07) + uuid
        if (manufacturerData != null) {
            record += byteArrayOf((manufacturerData.size + 3).toByte(), 0xFF.toByte(), 0xD6.toByte(), 0x02) + manufacturerData
        }
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L)
    }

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

    @Test
    fun scanReportsLanddarDevicesWithTheirSerialNumbersWhileObservedUntilStopped() {
        val ble = initializedBle()
        val results = ReactSide.listen("BleScanResult")

        // The radio's scanner hands the results it holds to each scan as it starts.
        // 00 01 86 A0 is 100000: the bytes are unsigned, and those past the fourth are ignored.
        scanner.addScanResult(scanResult("00:00:00:00:00:02", "Land-DAR A", byteArrayOf(0x00, 0x01, 0x86.toByte(), 0xA0.toByte(), 0x7F), -40))
        scanner.addScanResult(scanResult("00:00:00:00:00:03", "Land-DAR B", null, -50))
        scanner.addScanResult(scanResult("00:00:00:00:00:04", "Land-DAR C", byteArrayOf(0, 0, 0, 0), -60))
        ble.addLanddarScanResultObserver()
        ble.startScanningForLanddar(onSuccess, onFailure)
        ble.removeLanddarScanResultObserver()
        assertEquals(1, onSuccess.calls.size)
        val scan = scanner.activeScans.single()
        assertEquals(ParcelUuid(Uuid.SERVICE), scan.scanFilters().single().serviceUuid)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        // A failure after a result is only logged.
        scan.scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)

        assertEquals(
            listOf(
                listOf("00:00:00:00:00:02", "Land-DAR A", 100000.0, -40.0),
                listOf("00:00:00:00:00:03", "Land-DAR B", null, -50.0),
                listOf("00:00:00:00:00:04", "Land-DAR C", null, -60.0),
            ),
            results.calls.sortedBy { (it[0] as ReadableMap).getString("identifier") }.map {
                val device = it[0] as ReadableMap
                listOf(
                    device.getString("identifier"), device.getString("name"),
                    if (device.isNull("serialNumber")) null else device.getDouble("serialNumber"), device.getDouble("rssi"),
                )
            },
        )
        assertEquals(0, onFailure.calls.size)

        val onComplete = JsCallback()
        ble.stopScanningForLanddar(onComplete)
        ble.stopScanningForLanddar(onComplete)
        assertEquals(0, scanner.activeScans.size)
        assertEquals(2, onComplete.calls.size)
        // Unobserved, a scan sends no event.
        ble.startScanningForLanddar(onSuccess, onFailure)
        ble.stopScanningForLanddar(onComplete)
        assertEquals(3, results.calls.size)
    }

    @Test
    fun scanFailsBeforeInitializeWithoutScannerAndOnScanFailure() {
        ReactSide.start()
        ReactSide.module<BleModule>().startScanningForLanddar(onSuccess, onFailure)
        val ble = initializedBle()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        setBluetoothEnabled(false)
        ble.startScanningForLanddar(onSuccess, onFailure)
        setBluetoothEnabled(true)
        ble.startScanningForLanddar(onSuccess, onFailure)
        val scanCallback = scanner.activeScans.single().scanCallback()!!
        scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED)
        scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)

        assertEquals(
            listOf(listOf("Module Not Initialized"), listOf("No scanner"), listOf("onScanFailed with 3")),
            onFailure.calls,
        )
        ble.stopScanningForLanddar(JsCallback())
    }
}
