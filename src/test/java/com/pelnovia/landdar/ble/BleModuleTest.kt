/*
 * Tests BleModule against Robolectric's Bluetooth shadows: the initialize checks, the request to
 * enable Bluetooth, scanning for Land-DAR devices, connecting with notification setup,
 * one-at-a-time message writes and disconnecting. The JS side is played by the onSuccess and
 * onFailure callbacks and by ReactSide event listeners; the device side by results held in the
 * shadow scanner and by calls into the GATT callback the module registered. Most tests begin with
 * initializedBle, which starts the activity, grants location, turns the adapter on and initializes
 * the module. Events reach a listener only between the matching add and remove observer calls.
 */
package com.pelnovia.landdar.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.ReadableMap
import com.pelnovia.landdar.JsCallback
import com.pelnovia.landdar.MainActivity
import com.pelnovia.landdar.ReactSide
import com.pelnovia.landdar.toHex
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.facebook.react.bridge.WritableNativeMap
import java.util.UUID
import org.junit.Assert.assertArrayEquals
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

    /**
     * Grants fine and coarse location; the initialize test shows coarse alone still fails with
     * noPermission.
     */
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
        // A 128-bit UUID is written least significant byte first in an advertisement, so the low
        // half goes in before the high half, both little-endian.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Uuid.SERVICE.leastSignificantBits).putLong(Uuid.SERVICE.mostSignificantBits).array()
        // 17 is the field's length: the type byte 0x07, which marks a complete list of 128-bit
        // service UUIDs, plus the 16 UUID bytes.
        var record = byteArrayOf(17, 0x07) + uuid
        if (manufacturerData != null) {
            // A manufacturer-specific field, type 0xFF: its length also counts the type byte and
            // the two company-ID bytes, and the ID goes low byte first, so D6 02 is 0x02D6; five
            // data bytes give a length of 8.
            record += byteArrayOf((manufacturerData.size + 3).toByte(), 0xFF.toByte(), 0xD6.toByte(), 0x02) + manufacturerData
        }
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    @Test
    fun initializeFailsWithTheOneReasonThenSucceedsForGood() {
        ReactSide.start()
        val ble = ReactSide.module<BleModule>()
        // Clears earlier failures so single() demands exactly one failure call, then reads the
        // reason's three flags in a fixed order.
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
        // With location granted, the next reasons are no Bluetooth support and then Bluetooth off,
        // each with only its own flag set.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf(false, true, false), rejectReason())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        setBluetoothEnabled(false)
        assertEquals(listOf(false, false, true), rejectReason())
        assertEquals(0, onSuccess.calls.size)
        onFailure.calls.clear()

        // Once an initialize has succeeded, a later one succeeds even with Bluetooth off; each
        // success is a call with no arguments.
        setBluetoothEnabled(true)
        ble.initialize(onSuccess, onFailure)
        setBluetoothEnabled(false)
        ble.initialize(onSuccess, onFailure)
        assertEquals(listOf(emptyList<Any?>(), emptyList()), onSuccess.calls)
        assertEquals(0, onFailure.calls.size)
    }

    @Test
    fun enableBluetoothAsksTheSystemAndReportsTheActivityResult() {
        // Created but not resumed, so the React context has no current activity yet, which
        // onHostResume sets; the first request fails with No Activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val ble = ReactSide.module<BleModule>()
        ble.enableBluetooth(onSuccess, onFailure)
        assertEquals(listOf(listOf("No Activity")), onFailure.calls)

        // Resuming hands the activity to the React context, so this request starts the system's
        // enable-Bluetooth screen for a result.
        val activity = shadowOf(controller.start().resume().get())
        ble.enableBluetooth(onSuccess, onFailure)
        val request = activity.nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(emptyList<Any?>()), onSuccess.calls)

        ble.enableBluetooth(onSuccess, onFailure)
        // RESULT_CANCELED is 0, so the failure message ends in 0, and the success count stays at
        // one.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf("No Activity"), listOf("ENABLE_BLUETOOTH Result NOT OK: 0")), onFailure.calls)
        assertEquals(1, onSuccess.calls.size)
    }

    @Test
    fun scanReportsLanddarDevicesWithTheirSerialNumbersWhileObservedUntilStopped() {
        val ble = initializedBle()
        // Registered before the scan, since an event reaches only listeners already added.
        val results = ReactSide.listen("BleScanResult")

        // The radio's scanner hands the results it holds to each scan as it starts.
        // 00 01 86 A0 is 100000: the bytes are unsigned, and those past the fourth are ignored.
        scanner.addScanResult(scanResult("00:00:00:00:00:02", "Land-DAR A", byteArrayOf(0x00, 0x01, 0x86.toByte(), 0xA0.toByte(), 0x7F), -40))
        // With no manufacturer data the serialNumber is expected to be null.
        scanner.addScanResult(scanResult("00:00:00:00:00:03", "Land-DAR B", null, -50))
        // Four zero bytes are expected to give a null serialNumber as well.
        scanner.addScanResult(scanResult("00:00:00:00:00:04", "Land-DAR C", byteArrayOf(0, 0, 0, 0), -60))
        // The observer is removed right after the start, so only results handed over during the
        // start call can become events.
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
        // Stopping twice is allowed: each stop calls back, and no scan stays active.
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
        // With always-available scanning off and the adapter off, the start is expected to fail
        // with No scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        setBluetoothEnabled(false)
        ble.startScanningForLanddar(onSuccess, onFailure)
        setBluetoothEnabled(true)
        ble.startScanningForLanddar(onSuccess, onFailure)
        val scanCallback = scanner.activeScans.single().scanCallback()!!
        // SCAN_FAILED_ALREADY_STARTED is 1 and SCAN_FAILED_INTERNAL_ERROR is 3; only the 3 shows
        // up among the failures.
        scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED)
        scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)

        assertEquals(
            listOf(listOf("Module Not Initialized"), listOf("No scanner"), listOf("onScanFailed with 3")),
            onFailure.calls,
        )
        ble.stopScanningForLanddar(JsCallback())
    }

    /** The Land-DAR GATT service: the state and message characteristics, each with its notification descriptor. */
    private val service = BluetoothGattService(Uuid.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (uuid in listOf(Uuid.CHAR_STATE, Uuid.CHAR_MESSAGE)) {
            val characteristic = BluetoothGattCharacteristic(
                uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            // This UUID is the standard Client Characteristic Configuration descriptor, whose
            // value turns a characteristic's notifications on.
            characteristic.addDescriptor(
                BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE),
            )
            addCharacteristic(characteristic)
        }
    }
    /**
     * Read from the same service object the shadow GATT offers for discovery, so what the module
     * writes to these descriptors can be checked here.
     */
    private val stateChar = service.getCharacteristic(Uuid.CHAR_STATE)
    private val messageChar = service.getCharacteristic(Uuid.CHAR_MESSAGE)
    private val descriptors = listOf(stateChar.descriptors.single(), messageChar.descriptors.single())

    /** The device's link going up or down, as the Bluetooth stack reports it. */
    private fun BluetoothGatt.link(state: Int) =
        shadowOf(this).gattCallback.onConnectionStateChange(this, BluetoothGatt.GATT_SUCCESS, state)

    /** Finds the device in a scan and asks connect for it; returns the GATT it opened, link not yet up. */
    private fun connectToScannedDevice(ble: BleModule): BluetoothGatt {
        // Scans once so that the module has seen ADDRESS before connect is asked for it.
        scanner.addScanResult(scanResult(ADDRESS, "Land-DAR", null, -40))
        ble.startScanningForLanddar(JsCallback(), JsCallback())
        ble.stopScanningForLanddar(JsCallback())
        ble.connect(ADDRESS, onSuccess, onFailure)
        // The newest GATT opened for the address is this connect's; giving it the service lets the
        // module's discovery find the characteristics.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).bluetoothGatts.last()
            .also { shadowOf(it).addDiscoverableService(service) }
    }

    /**
     * Once link returns, the module has done its setup, as the connect test's check straight after
     * link shows.
     */
    private fun connectedGatt(ble: BleModule) = connectToScannedDevice(ble).also { it.link(BluetoothProfile.STATE_CONNECTED) }

    @Test
    fun connectEnablesEachNotificationBeforeSuccessAndChangesBecomeEventsWhileObserved() {
        val ble = initializedBle()
        val gatt = connectToScannedDevice(ble)
        assertEquals(0, onSuccess.calls.size)

        gatt.link(BluetoothProfile.STATE_CONNECTED)
        assertEquals(1, onSuccess.calls.size)
        assertEquals(0, onFailure.calls.size)
        // Both descriptors hold ENABLE_NOTIFICATION_VALUE once onSuccess has been called.
        descriptors.forEach { assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, it.value) }

        val stateEvents = ReactSide.listen("StateChar")
        val messageEvents = ReactSide.listen("MessageChar")
        fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            characteristic.value = value
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        }
        // Sent before any observer is added, so it gives no event.
        notify(stateChar, byteArrayOf(0x01))
        ble.addStateCharObserver()
        ble.addMessageCharObserver()
        // Values arrive as lower-case hex, two digits a byte, so 0x0A 0xFF becomes 0aff.
        notify(stateChar, byteArrayOf(0x0A, 0xFF.toByte()))
        notify(messageChar, byteArrayOf(0x4D, 0x00))
        ble.removeStateCharObserver()
        ble.removeMessageCharObserver()
        // Sent after both removes, so it gives no event either.
        notify(messageChar, byteArrayOf(0x02))
        assertEquals(listOf("0aff"), stateEvents.calls.map { (it[0] as ReadableMap).getString("hex") })
        assertEquals(listOf("4d00"), messageEvents.calls.map { (it[0] as ReadableMap).getString("hex") })
    }

    @Test
    fun writeMessageSendsOneWriteAtATimeInOrder() {
        val ble = initializedBle()
        val gatt = connectedGatt(ble)
        // The device acknowledges each write only when the test says so.
        val moduleCallback = shadowOf(gatt).gattCallback
        val written = mutableListOf<String>()
        val acknowledgements = mutableListOf<() -> Unit>()
        // Replaces the callback the shadow GATT reports to, so each write is recorded and its
        // acknowledgement held back until the test passes it on to the module's callback.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                assertEquals(Uuid.CHAR_MESSAGE, characteristic.uuid)
                written += characteristic.value.toHex()
                acknowledgements += { moduleCallback.onCharacteristicWrite(gatt, characteristic, status) }
            }
        })
        fun message(hex: String?) = WritableNativeMap().apply { if (hex != null) putString("hex", hex) }

        ble.writeMessage(message("0a01"))
        // A message with no hex key is expected to write nothing, so the next write after 0a01 is
        // 0b02.
        ble.writeMessage(message(null))
        ble.writeMessage(message("0b02"))
        ble.writeMessage(message("0c03"))
        // Only the first write goes out; the others wait until it is acknowledged.
        assertEquals(listOf("0a01"), written)
        acknowledgements.removeFirst()()
        assertEquals(listOf("0a01", "0b02"), written)
        acknowledgements.removeFirst()()
        // The second acknowledgement lets 0c03 out and the third acknowledges 0c03 itself.
        acknowledgements.removeFirst()()
        assertEquals(listOf("0a01", "0b02", "0c03"), written)
    }

    @Test
    fun disconnectCallsBackOnceTheLinkIsDownAndAReconnectRedoesTheSetup() {
        val ble = initializedBle()
        val gatt = connectedGatt(ble)
        val disconnected = ReactSide.listen("Disconnected")
        val onDisconnected = JsCallback()

        ble.addLanddarDisconnectObserver()
        ble.disconnect(onDisconnected)
        // disconnect calls back only once the link has gone down.
        assertEquals(0, onDisconnected.calls.size)
        gatt.link(BluetoothProfile.STATE_DISCONNECTED)
        ble.removeLanddarDisconnectObserver()
        assertEquals(1, onDisconnected.calls.size)
        assertEquals(listOf(listOf<Any?>(null)), disconnected.calls)

        // With no link left, disconnect calls back at once.
        ble.disconnect(onDisconnected)
        assertEquals(2, onDisconnected.calls.size)

        // Clears the descriptor values so the check below proves the reconnect wrote them again.
        descriptors.forEach { it.value = null }
        val again = connectedGatt(ble)
        assertEquals(2, onSuccess.calls.size)
        descriptors.forEach { assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, it.value) }
        again.link(BluetoothProfile.STATE_DISCONNECTED)
        // Still one event: the disconnect observer was removed before this link loss.
        assertEquals(1, disconnected.calls.size)
    }

    @Test
    fun connectFailsForAnUnknownDeviceAndWhenTheLinkIsLostDuringSetup() {
        val ble = initializedBle()
        // No scan has reported this address, so connect fails with No such device.
        ble.connect("00:00:00:00:00:99", onSuccess, onFailure)
        val gatt = connectToScannedDevice(ble)
        // The link going down before setup is done fails the connect with Disconnected, and
        // onSuccess is never called.
        gatt.link(BluetoothProfile.STATE_DISCONNECTED)

        assertEquals(listOf(listOf("No such device"), listOf("Disconnected")), onFailure.calls)
        assertEquals(0, onSuccess.calls.size)
    }

    private companion object {
        const val ADDRESS = "00:00:00:00:00:10"
    }
}
