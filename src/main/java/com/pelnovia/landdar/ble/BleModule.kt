/*
 * Bridges Android Bluetooth LE to React Native for Land-DAR devices. It checks permissions and
 * adapter state, scans for the Land-DAR service, connects, enables notifications, forwards state
 * and message notifications as events, and writes queued messages. Asynchronous results return
 * through CallbackHolder slots in PendingCallback. The calling method fills a slot, and the system
 * callback that finishes the step empties it. A connection runs a fixed chain: connectGatt, MTU
 * request, service discovery, one descriptor write per notification, then connect success. Events
 * are sent only while ObserverCount shows a listener for that kind.
 */
package com.pelnovia.landdar.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.ParcelUuid

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.pelnovia.landdar.MainApplication
import com.pelnovia.landdar.toHex
import com.pelnovia.landdar.base.LanddarModule
import com.pelnovia.landdar.callback.CallbackHolder
import com.pelnovia.landdar.callback.EmptyCallback
import com.pelnovia.landdar.callback.MappableCallback
import com.pelnovia.landdar.callback.StringCallback
import com.pelnovia.landdar.callback.successThenClear

import java.util.LinkedList

/**
 * Company identifier passed to getManufacturerSpecificData; the scan callback reads the serial
 * number from the data advertised under it.
 */
private const val SEND_SOLUTIONS_MANUFACTURER_ID = 0x02D6

internal class BleModule(reactContext: ReactApplicationContext) : LanddarModule(reactContext) {

    /**
     * This listener completes the pending enableBluetooth request when the system enable-Bluetooth
     * activity returns; results for any other request code are ignored.
     */
    init {
        reactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity?,
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                when (requestCode) {
                    // request code used by enableBluetooth
                    MainApplication.RequestCode.ENABLE_BLUETOOTH -> {
                        // Only RESULT_OK counts as success; any other code is passed back in the
                        // failure message. Both branches empty the holder, so a later result
                        // cannot reach the same callbacks.
                        if (resultCode == Activity.RESULT_OK) {
                            log("ENABLE_BLUETOOTH RESULT_OK")
                            PendingCallback.enableBluetooth.successThenClear()
                        } else {
                            val failMsg = "ENABLE_BLUETOOTH Result NOT OK: $resultCode"
                            log(failMsg)
                            PendingCallback.enableBluetooth.failureThenClear(failMsg)
                        }
                    }
                }
            }
        })
    }

    /**
     * Assigned only inside initialize, after their checks pass; the initialized flag guards reads
     * of btAdapter, since reading an unassigned lateinit throws.
     */
    private lateinit var btManager: BluetoothManager
    private lateinit var btAdapter: BluetoothAdapter
    /**
     * Becomes true once all four checks pass and stays true for the life of the module.
     */
    private var initialized = false

    @ReactMethod
    fun initialize(onSuccess: Callback, onFailure: Callback) {
        log("initialize")
        initialize(EmptyCallback(onSuccess), MappableCallback<BleInitializeRejectReason>(onFailure))
    }
    /**
     * Checks run in a fixed order (permission, manager, adapter, enabled), and the first failure
     * is reported with exactly one flag set. Once initialized, later calls skip every check and
     * succeed at once, even if Bluetooth has since been turned off.
     */
    private fun initialize(
        onSuccess: EmptyCallback,
        onFailure: MappableCallback<BleInitializeRejectReason>,
    ) {
        if (!initialized) {
            // On Android 10 and later, both fine and coarse location must be granted; on 6 through
            // 9, only coarse location. Below 6, no runtime check is made.
            if (
                (
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ) ||
                (
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        )
            ) {
                log("initialize permission denied")
                onFailure(BleInitializeRejectReason(noPermission = true))
                return
            }
            // A Bluetooth system service that is absent or of another type is reported as
            // noBluetooth, the same as a missing adapter.
            context.getSystemService(Context.BLUETOOTH_SERVICE).let {
                if (it is BluetoothManager) {
                    btManager = it
                } else {
                    log("initialize No manager")
                    onFailure(BleInitializeRejectReason(noBluetooth = true))
                    return
                }
            }
            btManager.adapter?.let {
                btAdapter = it
            } ?: run {
                log("initialize No adapter")
                onFailure(BleInitializeRejectReason(noBluetooth = true))
                return
            }
            if (!btAdapter.isEnabled) {
                log("initialize adapter not enabled")
                onFailure(BleInitializeRejectReason(bluetoothDisabled = true))
                return
            }
            initialized = true
            log("Initialized")
        }
        onSuccess()
    }

    @ReactMethod
    fun enableBluetooth(onSuccess: Callback, onFailure: Callback) {
        log("enableBluetooth")
        enableBluetooth(EmptyCallback(onSuccess), StringCallback(onFailure))
    }
    /**
     * Stores the callbacks before launching the system request, so the activity-result listener in
     * init can resolve them. A second call before the result replaces the earlier pair, which then
     * never fires. Without a current Activity, it fails at once.
     */
    private fun enableBluetooth(onSuccess: EmptyCallback, onFailure: StringCallback) {
        currentActivity?.let {
            PendingCallback.enableBluetooth.onSuccess = onSuccess
            PendingCallback.enableBluetooth.onFailure = onFailure
            it.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                MainApplication.RequestCode.ENABLE_BLUETOOTH,
            )
        } ?: run {
            log("enableBluetooth No Activity")
            onFailure("No Activity")
        }
    }

    /**
     * Observer counters are raised and lowered by the JavaScript side. Adds and removes must
     * balance, since events of a kind are sent only while its count is above zero.
     */
    @ReactMethod
    fun addLanddarScanResultObserver() {
        log("addLanddarScanResultObserver")
        ObserverCount.landdarScanResult += 1
    }

    @ReactMethod
    fun removeLanddarScanResultObserver() {
        log("removeLanddarScanResultObserver")
        ObserverCount.landdarScanResult -= 1
    }

    @ReactMethod
    fun startScanningForLanddar(onSuccess: Callback, onFailure: Callback) {
        log("startScanningForLanddar")
        startScanningForLanddar(EmptyCallback(onSuccess), StringCallback(onFailure))
    }
    /**
     * Requires a successful initialize, because btAdapter is read here. onSuccess fires as soon as
     * startScan is called, so it means only that the scan was requested. A start failure arrives
     * later through onScanFailed and the stored onFailure.
     */
    private fun startScanningForLanddar(onSuccess: EmptyCallback, onFailure: StringCallback) {
        if (!initialized) {
            log("startScanningForLanddar Module Not Initialized")
            onFailure("Module Not Initialized")
            return
        }
        btAdapter.bluetoothLeScanner?.also{ scanner ->
            val serviceFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(Uuid.SERVICE))
                .build()
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            // clear results from previous scan
            scanResults.clear()

            log("Starting Land-DAR scan")
            // Kept so the asynchronous onScanFailed can report a start failure; the first scan
            // result or stopScanningForLanddar clears it.
            PendingCallback.scanCallbackFailed.onFailure = onFailure
            scanner.startScan(listOf(serviceFilter), scanSettings, scanCallback)
            // Recorded after startScan so stopScanningForLanddar can stop this scanner; starting
            // again without stopping replaces the reference.
            activeScanner = scanner
            onSuccess()
        } ?: run {
            log("startScanningForLanddar No scanner")
            onFailure("No scanner")
            return
        }
    }

    @ReactMethod
    fun stopScanningForLanddar(onComplete: Callback) {
        log("stopScanningForLanddar")
        stopScanningForLanddar(EmptyCallback(onComplete))
    }
    /**
     * With no active scan, this only completes, so onComplete always fires. The scanner reference
     * and stored failure callback are dropped before stopScan, so a late onScanFailed finds no
     * callback to call.
     */
    private fun stopScanningForLanddar(onComplete: EmptyCallback) {
        activeScanner?.also {
            log("Stopping Land-DAR scan")
            activeScanner = null
            PendingCallback.scanCallbackFailed.clear()
            it.stopScan(scanCallback)
        }
        onComplete()
    }
    /**
     * Non-null only between a started scan and stopScanningForLanddar.
     */
    private var activeScanner: BluetoothLeScanner? = null
    /**
     * Devices from the current scan, keyed by address, which is the identifier sent to JavaScript
     * and later passed to connect. A repeat advertisement from the same address replaces its
     * entry, and the map is emptied at each scan start.
     */
    private val scanResults = mutableMapOf<String, BluetoothDevice>()
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // Results without a device are dropped and leave the stored failure callback in place.
            if (result?.device == null) {
                log("ScanResult null")
                return
            }
            result.device.apply {
                log("ScanResult ${this.name} : $result")
                scanResults[address] = this
                val manufacturerSpecificData = result.scanRecord
                    ?.getManufacturerSpecificData(SEND_SOLUTIONS_MANUFACTURER_ID)
                // ts is the serial number: the first four manufacturer bytes, read big-endian.
                // Example: 00 01 E2 40 gives 0x0001E240 = 123456. toUByte keeps bytes of 0x80 and
                // above from sign-extending over the higher bytes. Bytes past the fourth are
                // ignored, and fewer than four leave ts null.
                var ts: Int? = null
                if (manufacturerSpecificData != null && manufacturerSpecificData.size > 3) {
                    ts = (
                        manufacturerSpecificData[0].toUByte().toInt() shl 24 or
                        (manufacturerSpecificData[1].toUByte().toInt() shl 16) or
                        (manufacturerSpecificData[2].toUByte().toInt() shl 8) or
                        (manufacturerSpecificData[3].toUByte().toInt() shl 0)
                    ).let {
                        // A result of zero is sent as a null serialNumber; a first byte of 0x80 or
                        // more yields a negative Int.
                        if (it == 0) {
                            null
                        } else {
                            it
                        }
                    }
                }
                // An event is built for every advertisement, including repeats from the same
                // device, but it is sent only while a scan-result observer is registered.
                sendLanddarScanResultEvent(
                    LanddarBleDevice(
                        identifier = address,
                        name = name,
                        serialNumber = ts,
                        rssi = result.rssi,
                    ),
                )
            }
            // Any delivered result releases the stored start-failure callback, so a later
            // onScanFailed for this scan reports nothing.
            PendingCallback.scanCallbackFailed.clear()
        }
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            val failMsg = "onScanFailed with $errorCode"
            log("startScanningForLanddar $failMsg")
            // SCAN_FAILED_ALREADY_STARTED is only logged, and the stored failure callback is kept;
            // every other code is reported once and the holder emptied.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                PendingCallback.scanCallbackFailed.failureThenClear(failMsg)
            }
        }
    }
    private fun sendLanddarScanResultEvent(device: LanddarBleDevice) {
        if (ObserverCount.landdarScanResult > 0) {
            sendEvent(EventName.SCAN_RESULT, device)
        }
    }

    @ReactMethod
    fun connect(identifier: String, onSuccess: Callback, onFailure: Callback) {
        log("connect $identifier")
        connect(identifier, EmptyCallback(onSuccess), StringCallback(onFailure))
    }
    /**
     * Only addresses in the current scanResults can be connected. onSuccess fires only when the
     * setup chain in gattCallback ends with its last notification descriptor written. onFailure
     * fires with Disconnected if the link drops first. A second call while one is pending replaces
     * the stored pair.
     */
    private fun connect(
        identifier: String,
        onSuccess: EmptyCallback,
        onFailure: StringCallback,
    ) {
        scanResults[identifier]?.also {
            PendingCallback.connect.onSuccess = onSuccess
            PendingCallback.connect.onFailure = onFailure
            it.connectGatt(
                MainApplication.getContext(),
                false,
                gattCallback,
            )
        } ?: run {
            onFailure("No such device")
        }
    }

    @ReactMethod
    fun addLanddarDisconnectObserver() {
        log("addLanddarDisconnectObserver")
        // Counts listeners for the Disconnected event, which gattCallback sends only when a link
        // that reached STATE_CONNECTED drops.
        ObserverCount.landdarDisconnected += 1
    }

    @ReactMethod
    fun removeLanddarDisconnectObserver() {
        log("removeLanddarDisconnectObserver")
        ObserverCount.landdarDisconnected -= 1
    }

    private fun sendLanddarDisconnectEvent() {
        if (ObserverCount.landdarDisconnected > 0) {
            sendEvent(EventName.DISCONNECTED)
        }
    }

    @ReactMethod
    fun disconnect(onDisconnected: Callback) {
        log("disconnect")
        disconnect(EmptyCallback(onDisconnected))
    }
    /**
     * isConnected turns true only after STATE_CONNECTED is reported, so during a connection
     * attempt this completes at once without asking the link to disconnect. Otherwise the callback
     * waits in PendingCallback until onConnectionStateChange sees STATE_DISCONNECTED.
     */
    private fun disconnect(onDisconnected: EmptyCallback) {
        if (gattCallback.isConnected) {
            PendingCallback.disconnect.onSuccess = onDisconnected
            gattCallback.disconnect()
        } else {
            onDisconnected()
        }
    }

    @ReactMethod
    fun addStateCharObserver() {
        log("addStateCharObserver")
        ObserverCount.stateChar += 1
    }

    @ReactMethod
    fun removeStateCharObserver() {
        log("removeStateCharObserver")
        ObserverCount.stateChar -= 1
    }

    /**
     * Receives each state notification from onCharacteristicChanged and forwards it as a hex map
     * while at least one observer is registered.
     */
    private fun sendStateCharEvent(state: LanddarByteArray) {
        if (ObserverCount.stateChar > 0) {
            sendEvent(EventName.STATE_CHAR, state)
        }
    }

    @ReactMethod
    fun addMessageCharObserver() {
        log("addMessageCharObserver")
        ObserverCount.messageChar += 1
    }

    @ReactMethod
    fun removeMessageCharObserver() {
        log("removeMessageCharObserver")
        ObserverCount.messageChar -= 1
    }
    private fun sendMessageCharEvent(message: LanddarByteArray) {
        // Message notifications follow the same rule as state ones: nothing is sent while the
        // count is zero or below.
        if (ObserverCount.messageChar > 0) {
            sendEvent(EventName.MESSAGE_CHAR, message)
        }
    }

    /**
     * Expects a map holding a hex string, as read by LanddarByteArray.fromMap. A map without one
     * is only logged, and no result reaches JavaScript in either case.
     */
    @ReactMethod
    fun writeMessage(
        message: ReadableMap,
    ) {
        LanddarByteArray.fromMap(message)?.let {
            log("writeMessage ${it.hex}")
            writeMessage(it)
        } ?: run {
            log("writeMessage bad argument")
        }
    }
    /**
     * Messages are not written directly; they join the GATT callback's queue so only one
     * characteristic write is outstanding at a time.
     */
    private fun writeMessage(
        message: LanddarByteArray,
    ) {
        gattCallback.addMessageToQueue(message.value)
    }

    /**
     * Holds the per-connection state and drives setup. STATE_CONNECTED requests an MTU once,
     * onMtuChanged starts discovery once, and onServicesDiscovered collects notification
     * descriptors. Each onDescriptorWrite then writes the next until connect succeeds.
     * STATE_DISCONNECTED resets all of it for the next connection.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        // True from STATE_CONNECTED until STATE_DISCONNECTED, including while MTU, discovery and
        // notification setup are still running.
        val isConnected: Boolean get() = gatt != null
        // Used for log lines only; status values not listed appear as GATT_STATUS_UNKNOWN with the
        // number.
        private fun getGattStatusString(status: Int): String {
            return when (status) {
                BluetoothGatt.GATT_SUCCESS -> { "GATT_SUCCESS" }
                BluetoothGatt.GATT_READ_NOT_PERMITTED -> { "GATT_READ_NOT_PERMITTED" }
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> { "GATT_WRITE_NOT_PERMITTED" }
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> { "GATT_INSUFFICIENT_AUTHENTICATION" }
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> { "GATT_REQUEST_NOT_SUPPORTED" }
                BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> { "GATT_INSUFFICIENT_ENCRYPTION" }
                BluetoothGatt.GATT_INVALID_OFFSET -> { "GATT_INVALID_OFFSET" }
                BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> { "GATT_INVALID_ATTRIBUTE_LENGTH" }
                BluetoothGatt.GATT_FAILURE -> { "GATT_FAILURE" }
                BluetoothGatt.GATT_CONNECTION_CONGESTED -> { "GATT_CONNECTION_CONGESTED" }
                else -> { "GATT_STATUS_UNKNOWN($status)" }
            }
        }
        // The link taken from the STATE_CONNECTED callback; every write and disconnect goes
        // through it, and it is null when no link is held.
        private var gatt: BluetoothGatt? = null
        // Keeps requestMtu to once per connection, even if STATE_CONNECTED is reported again.
        private var mtuSet = false
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val stateString = when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    "Connected"
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    "Disconnected"
                }
                BluetoothProfile.STATE_CONNECTING -> {
                    "Connecting"
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                    "Disconnecting"
                }

                else -> { "State Other" }
            }
            log("onConnectionStateChange ${getGattStatusString(status)} : $stateString")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The parameter shadows the field of the same name, hence this.gatt.
                    this.gatt = gatt
                    if (!mtuSet) {
                        mtuSet = true
                        // Discovery starts only from onMtuChanged, so setup goes on only once the
                        // MTU callback arrives; its status is not checked.
                        gatt?.requestMtu(512)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Must run before gatt is cleared below; a drop that never reached
                    // STATE_CONNECTED sends no Disconnected event.
                    if (isConnected) {
                        sendLanddarDisconnectEvent()
                    }
                    this.gatt = null
                    // Every per-connection flag, list and queue is reset, so the next connection
                    // repeats MTU, discovery and notification setup from scratch.
                    mtuSet = false
                    discoveredServices = false
                    foundStateChar = false
                    foundMessageChar = false
                    charMessage = null
                    descriptorsToEnableNotifications.clear()
                    outgoingMessageQueue.clear()
                    // A connect still waiting fails with Disconnected and a pending disconnect
                    // completes; both holders are emptied.
                    PendingCallback.connect.failureThenClear("Disconnected")
                    PendingCallback.disconnect.successThenClear()
                }
            }
        }

        // Keeps discoverServices to once per connection, even if onMtuChanged fires more than
        // once.
        private var discoveredServices = false

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            log("onMtuChanged $mtu ${getGattStatusString(status)}")
            if (!discoveredServices) {
                discoveredServices = true
                gatt?.discoverServices()
            }
        }

        // These flags keep only the first state and message characteristic found, so a duplicate
        // does not queue its descriptors twice.
        private var foundStateChar = false
        private var foundMessageChar = false
        // Target of every message write; null until discovery finds the message characteristic.
        private var charMessage: BluetoothGattCharacteristic? = null
        // Descriptors still to be written, in discovery order; enableNextNotification consumes
        // them from the front.
        var descriptorsToEnableNotifications = mutableListOf<CharacteristicDescriptor>()
        // The discovery status is not checked. Every descriptor of the state and message
        // characteristics is queued, not only the notification configuration one, and writing
        // starts at the end with the first.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            log("onServicesDiscovered ${getGattStatusString(status)}")
            gatt?.services?.forEach { service ->
                when (service.uuid) {
                    Uuid.SERVICE -> {
                        log("Land-DAR service discovered")
                        service.characteristics.forEach { characteristic ->
                            when (characteristic.uuid) {
                                Uuid.CHAR_STATE -> {
                                    if (!foundStateChar) {
                                        log("State Characteristic Found")
                                        foundStateChar = true
                                        characteristic.descriptors.forEach { descriptor ->
                                            log("State Descriptor Found ${descriptor.uuid} : ${descriptor.value?.toHex()}")
                                            descriptorsToEnableNotifications.add(
                                                CharacteristicDescriptor(characteristic, descriptor),
                                            )
                                        }
                                    }
                                }
                                Uuid.CHAR_MESSAGE -> {
                                    if (!foundMessageChar) {
                                        log("State Characteristic Found")
                                        foundMessageChar = true
                                        charMessage = characteristic
                                        characteristic.descriptors.forEach { descriptor ->
                                            log("Message Descriptor Found ${descriptor.uuid} : ${descriptor.value?.toHex()}")
                                            descriptorsToEnableNotifications.add(
                                                CharacteristicDescriptor(characteristic, descriptor),
                                            )
                                        }
                                    }
                                }

                                else -> {
                                    log("Unknown characteristic UUID:${characteristic.uuid}")
                                }
                            }
                        }
                    }

                    else -> {
                        log("Unknown service UUID:${service.uuid}")
                    }
                }
            }
            enableNextNotification()
        }

        // Returns true once every pending descriptor has been written
        private fun enableNextNotification(): Boolean {
            // Example with two queued descriptors: discovery writes the first and ignores the
            // false, and the first onDescriptorWrite writes the second. The second finds the list
            // empty and returns true, and connect succeeds. Only onDescriptorWrite acts on the
            // result.
            if (descriptorsToEnableNotifications.isEmpty()) {
                return true
            }
            descriptorsToEnableNotifications.removeFirst().also {
                it.descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // Each call starts exactly one descriptor write; the next waits for
                // onDescriptorWrite, as a GATT link handles one operation at a time.
                gatt?.writeDescriptor(it.descriptor)
                // Turns on local delivery to onCharacteristicChanged; the descriptor write above
                // enables notifications on the device.
                gatt?.setCharacteristicNotification(it.char, true)
                log("enableNextNotification ${it.char.uuid} ${it.descriptor.value.toHex()}")
            }
            return false
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int,
        ) {
            // Status is only logged; a failed write still moves on to the next descriptor and can
            // still complete the connect.
            super.onDescriptorWrite(gatt, descriptor, status)
            log("onDescriptorWrite ${descriptor?.uuid} ${descriptor?.value?.toHex()} ${getGattStatusString(status)}")
            if (enableNextNotification()) {
                log("Land-DAR Connection Setup Complete")
                PendingCallback.connect.successThenClear()
            }
        }
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // A notification arriving while no link is held asks that link to disconnect instead
            // of sending events.
            if (!isConnected) {
                log("onCharacteristicChanged after disconnect")
                gatt?.disconnect()
                return
            }

            if (characteristic?.value == null) {
                log("onCharacteristicChanged ${characteristic?.uuid} no value")
                return
            }
            // Wrapped so the event carries the value as hex; state and message values go to their
            // own events, each gated by its observer count.
            val bytes = LanddarByteArray(characteristic.value)
            log("onCharacteristicChanged ${characteristic.uuid} ${bytes.hex}")
            when (characteristic.uuid) {
                Uuid.CHAR_STATE -> {
                    sendStateCharEvent(bytes)
                }
                Uuid.CHAR_MESSAGE -> {
                    sendMessageCharEvent(bytes)
                }
                else -> {
                    log("Unknown characteristic changed")
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int,
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Only message writes advance the queue. The head stays queued while its write is in
            // flight, so it is removed here and the next message, if any, is written. The write
            // status is not checked.
            when (characteristic?.uuid) {
                Uuid.CHAR_MESSAGE -> {
                    outgoingMessageQueue.removeFirst()
                    outgoingMessageQueue.peekFirst()?.let { writeMessageChar(it) }
                }
                else -> {
                    log("onCharacteristicWrite unknown char ${characteristic?.uuid} : ${characteristic?.value?.toHex()}")
                }
            }
        }
        // Puts the bytes into charMessage and sends it; with no link held, nothing is written.
        private fun writeMessageChar(message: ByteArray) {
            log("writeMessageChar ${message.toHex()}")
            charMessage?.value = message
            gatt?.writeCharacteristic(charMessage)
        }

        // Messages waiting to be written, head first; the head is the one in flight, and the queue
        // is emptied on disconnect.
        private val outgoingMessageQueue = LinkedList<ByteArray>()
        // A size of one after adding means nothing was in flight, so the write starts here;
        // otherwise onCharacteristicWrite picks it up. Example: A is writing, B is added (size 2)
        // and waits; when A completes it is removed and B is written.
        fun addMessageToQueue(message: ByteArray) {
            outgoingMessageQueue.add(message)
            if (outgoingMessageQueue.size == 1) {
                writeMessageChar(message)
            }
        }

        // Asks the held link to disconnect and does nothing without one; completion is seen in
        // onConnectionStateChange.
        fun disconnect() = gatt?.disconnect()?.let {}
    }

    /**
     * Each holder keeps the callbacks of one in-flight request of its kind, and a new request
     * replaces what is held. As a nested object, there is one instance shared by every module
     * instance.
     */
    private object PendingCallback {
        val enableBluetooth = CallbackHolder<Unit, String>()
        val scanCallbackFailed = CallbackHolder<Unit, String>()
        val connect = CallbackHolder<Unit, String>()
        val disconnect = CallbackHolder<Unit, Unit>()
    }

    /**
     * Listener counts per event kind, also one instance shared process-wide as a nested object.
     */
    private object ObserverCount {
        var landdarScanResult = 0
        var landdarDisconnected = 0
        var stateChar = 0
        var messageChar = 0
    }
}
