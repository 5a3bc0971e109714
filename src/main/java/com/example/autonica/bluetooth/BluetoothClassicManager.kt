/*
 * Wraps the Android classic Bluetooth adapter in a process-wide singleton. It discovers nearby
 * devices, bonds with a target chosen by name prefix, and holds one RFCOMM connection for sending
 * and receiving bytes. initialize() must run first: it stores the application context, which the
 * adapter getter and every permission check need, and it registers one broadcast receiver. That
 * receiver feeds discovery results and bond changes into handleFoundDevice and
 * handleBondStateChanged. connect() hands the blocking socket work to one background thread, which
 * publishes the socket, reads in a loop, and resets state when the link ends; disconnect() may run
 * on any thread and ends that attempt by clearing the shared socket field and bumping an attempt
 * counter. All outcomes reach one optional Listener, on the main thread for broadcasts and the
 * restart fallback, and on the worker thread for connection state, received bytes and connection
 * errors.
 */
package com.example.autonica.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * All state lives in this one object, so every caller shares the same adapter lookup, discovery
 * list, socket and listener.
 */
object BluetoothClassicManager {
    /**
     * Connection lifecycle reported through onStateChanged; while CONNECTING, discovery is neither
     * started nor restarted.
     */
    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Snapshot of a remote device at the moment it was read; name is empty rather than null when
     * the device reports none, and bondState holds the raw BluetoothDevice BOND_ value.
     */
    data class DeviceInfo(
        val name: String,
        val address: String,
        val bondState: Int
    )

    /**
     * Every callback has an empty default body, so implementers override only what they need; each
     * is invoked on the thread that raised the event.
     */
    interface Listener {
        fun onDiscoveryStarted() {}

        fun onDeviceFound(device: DeviceInfo) {}

        /**
         * Receives the devices collected since the last fresh scan, in the order first seen; not
         * called for a finish that only triggers a deferred restart.
         */
        fun onDiscoveryFinished(devices: List<DeviceInfo>) {}

        fun onBondStateChanged(device: DeviceInfo) {}

        /**
         * Raised when a prefix-matched device is found already bonded, or when a bond started by
         * this manager completes.
         */
        fun onTargetBonded(device: DeviceInfo) {}

        /**
         * address is whatever currentAddress holds at that moment: the target for CONNECTING and
         * CONNECTED, null after disconnect() or the worker's cleanup.
         */
        fun onStateChanged(state: State, address: String?) {}

        /**
         * Gets a fresh array sized to the bytes actually read, so it may keep it; called on the
         * connection thread.
         */
        fun onBytesReceived(data: ByteArray) {}

        fun onError(message: String) {}
    }

    private const val TAG = "AUTONICA_BT"

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord for every connection.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * One thread, so connection attempts run one after another; a new worker starts only after the
     * previous one leaves its read loop, which disconnect() forces by closing the socket.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler used only to schedule the discovery restart fallback.
     */
    private val discoveryRestartHandler = Handler(Looper.getMainLooper())
    /**
     * Time allowed for DISCOVERY_FINISHED to arrive after cancelDiscovery before the fallback
     * restarts discovery itself.
     */
    private const val DISCOVERY_RESTART_TIMEOUT_MS = 2_000L

    // Restarts discovery if the DISCOVERY_FINISHED broadcast did not arrive after a cancel.
    private val discoveryRestartFallback = Runnable {
        // The flag is already false if the broadcast handled the restart or stopDiscovery dropped
        // it, and then the fallback does nothing.
        if (pendingDiscoveryRestart) {
            pendingDiscoveryRestart = false
            // No restart while a connection is being opened, or when discovery is already running
            // again.
            val shouldRestart = currentState != State.CONNECTING && !isDiscovering()
            if (shouldRestart) {
                Log.i(TAG, "Restarting discovery after cancel fallback")
                startDiscovery()
            } else {
                Log.w(TAG, "Discovery restart cancelled after timeout: state=$currentState discovering=${isDiscovering()}")
            }
        }
    }

    /**
     * Null until initialize(); while unset, the adapter getter returns null and both permission
     * checks return false.
     */
    private var applicationContext: Context? = null
    /**
     * Keyed by MAC and kept in insertion order, so getDiscoveredDevices lists devices as first
     * found. The receiver and the connection worker both touch it, so every access synchronizes on
     * the map itself.
     */
    private val discoveredDeviceMap = linkedMapOf<String, DeviceInfo>()

    @Volatile
    private var listener: Listener? = null

    @Volatile
    private var socket: BluetoothSocket? = null

    // Counted by each disconnect(), so a worker whose attempt ended before it published its socket
    // gives up instead of connecting.
    @Volatile
    private var connectAttempt = 0

    /**
     * MAC of the bond this manager started. While non-null, handleFoundDevice starts no second
     * bond, and only bond broadcasts for this address end in onTargetBonded or a pairing error.
     */
    @Volatile
    private var pairingAddress: String? = null

    /**
     * Name prefix for automatic targeting; null means discovery only collects devices.
     */
    @Volatile
    private var autoPairNamePrefix: String? = null

    /**
     * Optional upper-case MAC set checked after the prefix; null means any address.
     */
    @Volatile
    private var autoPairAllowedAddresses: Set<String>? = null

    /**
     * When false, matching devices are only reported through onDeviceFound, never bonded or
     * announced as target.
     */
    @Volatile
    private var autoSelectDiscoveredTarget: Boolean = true

    /**
     * Keeps a repeated initialize() from registering the receiver a second time.
     */
    @Volatile
    private var receiverRegistered = false

    /**
     * Set when startDiscovery cancels a running scan; consumed by whichever comes first, the
     * DISCOVERY_FINISHED broadcast or the timed fallback.
     */
    @Volatile
    private var pendingDiscoveryRestart = false

    @Volatile
    private var currentState: State = State.DISCONNECTED

    /**
     * Upper-case MAC of the connection target from connect() until the link ends.
     */
    @Volatile
    private var currentAddress: String? = null

    /**
     * Name resolved by the worker at connect time; cleared by disconnect().
     */
    @Volatile
    private var cachedDeviceName: String? = null

    /**
     * Looked up on every access through the system BluetoothManager rather than stored.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() {
            val context = applicationContext ?: return null
            return context.getSystemService(BluetoothManager::class.java)?.adapter
        }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> handleFoundDevice(intent)
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Log.i(TAG, "Discovery started")
                    listener?.onDiscoveryStarted()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // A finish caused by our own cancel becomes a restart, and the caller gets no
                    // onDiscoveryFinished for the cancelled scan.
                    if (restartPendingDiscovery()) {
                        return
                    }

                    val devices = getDiscoveredDevices()
                    Log.i(TAG, "Discovery finished: devices=${devices.size}")
                    listener?.onDiscoveryFinished(devices)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> handleBondStateChanged(intent)
            }
        }
    }

    fun initialize(context: Context) {
        // Repeat calls replace the stored context but leave the already registered receiver in
        // place.
        applicationContext = context.applicationContext
        registerDiscoveryReceiver()
        Log.i(TAG, "Manager initialized")
    }

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    fun isBluetoothAvailable(): Boolean = bluetoothAdapter != null

    fun isBluetoothEnabled(): Boolean {
        // From Android 12 the adapter is not queried without BLUETOOTH_CONNECT, and the method
        // answers false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) {
            return false
        }
        return bluetoothAdapter?.isEnabled == true
    }

    fun getState(): State = currentState

    /**
     * Property form of getState(); the JvmName gives Java callers a method named state().
     */
    val state: State @JvmName("state") get() = currentState

    fun isDiscovering(): Boolean {
        if (!hasScanPermission()) {
            return false
        }

        // Any exception from the adapter counts as not discovering.
        return try {
            bluetoothAdapter?.isDiscovering == true
        } catch (_: Exception) {
            false
        }
    }

    fun getCurrentAddress(): String? = currentAddress

    /**
     * Only answers while CONNECTED. Example: a cached name of "  " trims to empty, so the code
     * falls through to a fresh lookup by address, and a non-empty result is cached for later
     * calls.
     */
    fun getCurrentDeviceName(): String? {
        if (currentState != State.CONNECTED) {
            return null
        }

        cachedDeviceName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }

        if (!hasConnectPermission()) {
            return null
        }

        val address = currentAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        val resolvedName = try {
            bluetoothAdapter
                ?.getRemoteDevice(address)
                ?.name
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }

        if (resolvedName != null) {
            cachedDeviceName = resolvedName
        }

        return resolvedName
    }

    fun hasConnectPermission(): Boolean {
        val context = applicationContext ?: return false
        // Below Android 12 there is no BLUETOOTH_CONNECT runtime permission, so this reports
        // granted once initialized.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasScanPermission(): Boolean {
        val context = applicationContext ?: return false
        // Discovery is gated by BLUETOOTH_SCAN from Android 12 and by fine location before that.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sorted by lower-cased name with ties broken by address, so unnamed devices, stored as empty
     * names, come first; any failure is reported and becomes an empty list.
     */
    fun getBondedDevices(): List<DeviceInfo> {
        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return emptyList()
        }

        val adapter = bluetoothAdapter ?: return emptyList()

        return try {
            adapter.bondedDevices
                .map { device ->
                    DeviceInfo(
                        name = device.name.orEmpty(),
                        address = device.address,
                        bondState = device.bondState
                    )
                }
                .sortedWith(
                    compareBy<DeviceInfo> { it.name.lowercase() }
                        .thenBy { it.address }
                )
        } catch (exception: Exception) {
            reportError("bonded devices: ${exception.toMessage()}")
            emptyList()
        }
    }

    /**
     * Discovery that bonds with or announces a device whose name starts with namePrefix. Example:
     * allowedAddresses {" ab ", ""} becomes {"AB"}; a set that ends up empty becomes null, which
     * means no address filter.
     */
    fun startTargetDiscoveryByName(
        namePrefix: String,
        allowedAddresses: Set<String>? = null,
        autoSelectTarget: Boolean = true
    ): Boolean {
        val cleanName = namePrefix.trim()
        if (cleanName.isEmpty()) {
            reportError("target device name is empty")
            return false
        }

        autoPairNamePrefix = cleanName
        autoPairAllowedAddresses = allowedAddresses
            ?.map { it.trim().uppercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?.takeIf { it.isNotEmpty() }
        autoSelectDiscoveredTarget = autoSelectTarget
        // Clearing pairingAddress lets a new match start a bond even if an earlier bond never
        // reported back.
        pairingAddress = null
        Log.i(TAG, "Searching target in radio environment: namePrefix=$cleanName")
        return startDiscovery()
    }

    /**
     * Looks at bonded devices before scanning, and always drops any address filter.
     */
    fun startAutoPairByName(namePrefix: String): Boolean {
        val cleanName = namePrefix.trim()
        if (cleanName.isEmpty()) {
            reportError("auto pair device name is empty")
            return false
        }

        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return false
        }

        autoPairNamePrefix = cleanName
        autoPairAllowedAddresses = null
        autoSelectDiscoveredTarget = true
        pairingAddress = null

        // First bonded device whose name starts with the prefix ignoring case, in
        // getBondedDevices' sorted order; if one exists, no discovery runs and onTargetBonded
        // fires synchronously.
        val bondedDevice = getBondedDevices().firstOrNull { device ->
            device.name.startsWith(cleanName, ignoreCase = true)
        }

        if (bondedDevice != null) {
            Log.i(TAG, "Target already bonded: name=${bondedDevice.name} mac=${bondedDevice.address}")
            listener?.onTargetBonded(bondedDevice)
            return true
        }

        Log.i(TAG, "Target not bonded, starting discovery: namePrefix=$cleanName")
        return startDiscovery()
    }

    /**
     * Plain scan for a user to choose from: the target settings are cleared, so found devices are
     * reported but never bonded automatically.
     */
    fun startSelectionDiscovery(): Boolean {
        autoPairNamePrefix = null
        autoPairAllowedAddresses = null
        autoSelectDiscoveredTarget = false
        pairingAddress = null
        return startDiscovery()
    }

    /**
     * getRemoteDevice throws on a malformed MAC, which is reported and yields false. True only
     * means startBond ran, and its own failures arrive through onError.
     */
    fun pair(address: String): Boolean {
        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return false
        }

        val adapter = bluetoothAdapter ?: return false

        return try {
            val device = adapter.getRemoteDevice(address.trim())
            startBond(device)
            true
        } catch (exception: Exception) {
            reportError("pair ${address.trim()}: ${exception.toMessage()}")
            false
        }
    }

    fun removeBond(address: String): Boolean {
        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return false
        }

        val adapter = bluetoothAdapter ?: return false

        return try {
            val device = adapter.getRemoteDevice(address.trim())
            // removeBond is a hidden API, so it is invoked by reflection.
            val method = device.javaClass.getMethod("removeBond")
            // A null or non-Boolean result counts as false.
            val result = (method.invoke(device) as? Boolean) ?: false
            Log.i(TAG, "Remove bond requested=$result mac=${device.address}")
            result
        } catch (exception: Exception) {
            reportError("remove bond ${address.trim()}: ${exception.toMessage()}")
            false
        }
    }

    /**
     * Each early exit logs the same structured line with a reason; all except the CONNECTING case
     * also report an error.
     */
    fun startDiscovery(): Boolean {
        if (applicationContext == null) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} scanPermission=false " +
                    "connectPermission=false isDiscoveringBefore=unknown result=skipped " +
                    "isDiscoveringAfter=unknown reason=manager_not_initialized"
            )
            reportError("BluetoothClassicManager is not initialized")
            return false
        }

        if (currentState == State.CONNECTING) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                    "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                    "isDiscoveringBefore=${isDiscovering()} result=skipped " +
                    "isDiscoveringAfter=${isDiscovering()} reason=connecting"
            )
            Log.i(TAG, "Discovery not started while RFCOMM connection is in progress")
            return false
        }

        if (!hasScanPermission()) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} scanPermission=false " +
                    "connectPermission=${hasConnectPermission()} isDiscoveringBefore=unknown " +
                    "result=skipped isDiscoveringAfter=unknown reason=scan_permission"
            )
            reportError("Bluetooth scan permission is not granted")
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} scanPermission=true " +
                    "connectPermission=false isDiscoveringBefore=unknown result=skipped " +
                    "isDiscoveringAfter=unknown reason=connect_permission"
            )
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return false
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                    "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                    "isDiscoveringBefore=unknown result=skipped isDiscoveringAfter=unknown " +
                    "reason=adapter_unavailable"
            )
            reportError("Bluetooth adapter is not available")
            return false
        }

        if (!adapter.isEnabled) {
            Log.i(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                    "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                    "isDiscoveringBefore=${adapter.isDiscovering} result=skipped " +
                    "isDiscoveringAfter=${adapter.isDiscovering} reason=adapter_disabled"
            )
            reportError("Bluetooth adapter is disabled")
            return false
        }

        return try {
            // A fresh scan clears the previous results first, so onDiscoveryFinished lists only
            // devices from this scan.
            if (!adapter.isDiscovering) {
                synchronized(discoveredDeviceMap) {
                    discoveredDeviceMap.clear()
                }

                val isDiscoveringBefore = adapter.isDiscovering
                val started = adapter.startDiscovery()

                Log.i(
                    TAG,
                    "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                        "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                        "isDiscoveringBefore=$isDiscoveringBefore result=$started " +
                        "isDiscoveringAfter=${adapter.isDiscovering}"
                )

                // A false result from the adapter is reported but not retried.
                if (!started) {
                    reportError("Bluetooth discovery did not start")
                }
                started
            } else {
                // Cancel the running discovery; it is restarted on DISCOVERY_FINISHED or by the fallback.
                val isDiscoveringBefore = adapter.isDiscovering
                // Set before cancelDiscovery so the DISCOVERY_FINISHED for this cancel is treated
                // as a restart request; removing the callback first leaves at most one fallback
                // pending.
                pendingDiscoveryRestart = true
                discoveryRestartHandler.removeCallbacks(discoveryRestartFallback)
                adapter.cancelDiscovery()
                Log.i(
                    TAG,
                    "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                        "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                        "isDiscoveringBefore=$isDiscoveringBefore result=deferred " +
                        "isDiscoveringAfter=${adapter.isDiscovering} reason=previous_discovery_active"
                )
                discoveryRestartHandler.postDelayed(
                    discoveryRestartFallback,
                    DISCOVERY_RESTART_TIMEOUT_MS
                )
                // True here only means a restart is scheduled, not that discovery is running yet.
                true
            }
        } catch (exception: Exception) {
            Log.e(
                TAG,
                "DISCOVERY SYSTEM CALL: sdk=${Build.VERSION.SDK_INT} " +
                    "scanPermission=${hasScanPermission()} connectPermission=${hasConnectPermission()} " +
                    "isDiscoveringBefore=unknown result=exception isDiscoveringAfter=unknown " +
                    "exception=${exception.javaClass.name} message=${exception.message}"
            )
            reportError("start discovery: ${exception.toMessage()}")
            false
        }
    }

    fun stopDiscovery() {
        // Dropping the pending restart means a cancel followed by stop does not start a new scan
        // later.
        cancelPendingDiscoveryRestart()

        if (!hasScanPermission()) {
            return
        }

        try {
            val adapter = bluetoothAdapter
            if (adapter?.isDiscovering == true) {
                adapter.cancelDiscovery()
            }
        } catch (exception: Exception) {
            reportError("stop discovery: ${exception.toMessage()}")
        }
    }

    /**
     * Copied under the lock, so callers can iterate the list while the receiver keeps adding.
     */
    fun getDiscoveredDevices(): List<DeviceInfo> =
        synchronized(discoveredDeviceMap) {
            discoveredDeviceMap.values.toList()
        }

    /**
     * Runs for each ACTION_FOUND broadcast. A device is reported once per address per scan, but
     * the target check below runs on every broadcast for it.
     */
    private fun handleFoundDevice(intent: Intent) {
        if (!hasScanPermission()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) {
            return
        }

        val device = intent.getDevice() ?: return
        val deviceInfo = try {
            DeviceInfo(
                name = device.name.orEmpty(),
                address = device.address,
                bondState = device.bondState
            )
        } catch (exception: Exception) {
            reportError("found device: ${exception.toMessage()}")
            return
        }

        val added = synchronized(discoveredDeviceMap) {
            // put returns the previous value, so null means the address is new in this scan; a
            // repeat still replaces the entry with the latest name and bond state.
            discoveredDeviceMap.put(deviceInfo.address, deviceInfo) == null
        }

        if (added) {
            Log.i(
                TAG,
                "Found: name=${deviceInfo.name.ifBlank { "<no name>" }} " +
                    "mac=${deviceInfo.address} bondState=${deviceInfo.bondState}"
            )
            listener?.onDeviceFound(deviceInfo)
        }

        // Example: prefix "ab" matches a device named "ABC-1" because case is ignored, while a
        // device with an empty name never matches a non-empty prefix.
        val prefix = autoPairNamePrefix ?: return
        val allowedAddresses = autoPairAllowedAddresses
        if (prefix.isBlank() || !autoSelectDiscoveredTarget || !deviceInfo.name.startsWith(prefix, ignoreCase = true)) {
            return
        }

        // Allowed addresses were stored upper-case, so the found address is upper-cased before the
        // lookup.
        if (allowedAddresses != null && deviceInfo.address.uppercase() !in allowedAddresses) {
            return
        }

        Log.i(TAG, "Target found: name=${deviceInfo.name} mac=${deviceInfo.address}")
        // An already bonded match ends discovery and is announced at once; an unbonded one starts
        // a bond unless a bond started here is still pending.
        if (deviceInfo.bondState == BluetoothDevice.BOND_BONDED) {
            stopDiscovery()
            listener?.onTargetBonded(deviceInfo)
        } else if (pairingAddress == null) {
            startBond(device)
        }
    }

    /**
     * Stops discovery, records the MAC as pairingAddress so the later bond broadcast can be
     * matched, then calls createBond; pairingAddress is cleared again if createBond returns false
     * or throws.
     */
    private fun startBond(device: BluetoothDevice) {
        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return
        }

        stopDiscovery()
        val macAddress = try {
            device.address
        } catch (exception: Exception) {
            reportError("read pairing MAC: ${exception.toMessage()}")
            return
        }
        pairingAddress = macAddress
        Log.i(TAG, "Pairing started: mac=$macAddress")

        try {
            val started = device.createBond()
            Log.i(TAG, "createBond=$started mac=$macAddress")
            if (!started) {
                pairingAddress = null
                reportError("createBond returned false: mac=$macAddress")
            }
        } catch (exception: Exception) {
            pairingAddress = null
            reportError("create bond: ${exception.toMessage()}")
        }
    }

    /**
     * Runs for bond changes of any device, not only those this manager bonded, and always forwards
     * them to the listener first.
     */
    private fun handleBondStateChanged(intent: Intent) {
        if (!hasConnectPermission()) {
            return
        }

        val device = intent.getDevice() ?: return
        val deviceInfo = try {
            DeviceInfo(
                name = device.name.orEmpty(),
                address = device.address,
                bondState = device.bondState
            )
        } catch (exception: Exception) {
            reportError("bond state: ${exception.toMessage()}")
            return
        }

        Log.i(
            TAG,
            "Bond state changed: name=${deviceInfo.name.ifBlank { "<no name>" }} " +
                "mac=${deviceInfo.address} bondState=${deviceInfo.bondState}"
        )
        listener?.onBondStateChanged(deviceInfo)

        // Losing the bond of the connected device drops the connection.
        if (deviceInfo.bondState == BluetoothDevice.BOND_NONE &&
            deviceInfo.address.equals(currentAddress, ignoreCase = true)
        ) {
            Log.i(TAG, "Current target unpaired, disconnecting: mac=${deviceInfo.address}")
            disconnect()
        }

        // Only the bond this manager started is followed to its end; BOND_BONDING and any other
        // state change nothing here.
        if (!deviceInfo.address.equals(pairingAddress, ignoreCase = true)) {
            return
        }

        when (deviceInfo.bondState) {
            BluetoothDevice.BOND_BONDED -> {
                pairingAddress = null
                Log.i(TAG, "Pairing completed: name=${deviceInfo.name} mac=${deviceInfo.address}")
                listener?.onTargetBonded(deviceInfo)
            }
            BluetoothDevice.BOND_NONE -> {
                pairingAddress = null
                reportError("Pairing failed or cancelled: mac=${deviceInfo.address}")
            }
        }
    }

    private fun registerDiscoveryReceiver() {
        if (receiverRegistered) {
            return
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // Bluetooth broadcasts are still delivered.
        ContextCompat.registerReceiver(
            applicationContext ?: return,
            discoveryReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    /**
     * Returns true as soon as the worker is queued; the real outcome arrives through
     * onStateChanged and onError.
     */
    fun connect(address: String): Boolean {
        if (applicationContext == null) {
            reportError("BluetoothClassicManager is not initialized")
            return false
        }

        if (!hasConnectPermission()) {
            reportError("BLUETOOTH_CONNECT permission is not granted")
            return false
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            reportError("Bluetooth adapter is not available")
            return false
        }

        if (!adapter.isEnabled) {
            reportError("Bluetooth adapter is disabled")
            return false
        }

        // Example: " 00:11:22:aa:bb:cc " becomes "00:11:22:AA:BB:CC", the upper-case form
        // checkBluetoothAddress accepts.
        val normalizedAddress = address.trim().uppercase()
        if (!BluetoothAdapter.checkBluetoothAddress(normalizedAddress)) {
            reportError("invalid MAC: $address")
            return false
        }

        stopDiscovery()
        disconnect()
        // disconnect() has just bumped connectAttempt, so this read gives the number of this
        // attempt; an older worker, queued or connecting, now holds a different number and gives
        // up.
        val attempt = connectAttempt

        // Set before setState so the CONNECTING callback carries the address.
        currentAddress = normalizedAddress
        setState(State.CONNECTING)

        executor.execute {
            connectWorker(adapter, normalizedAddress, attempt)
        }
        return true
    }

    /**
     * Runs on the executor thread. The name comes from the device itself, else from this scan's
     * discovered entry, else from the bonded list, and may end up null.
     */
    private fun connectWorker(adapter: BluetoothAdapter, address: String, attempt: Int) {
        var connectingSocket: BluetoothSocket? = null
        try {
            val device = adapter.getRemoteDevice(address)
            cachedDeviceName = try {
                device.name?.trim()?.takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
            if (cachedDeviceName == null) {
                cachedDeviceName = synchronized(discoveredDeviceMap) {
                    discoveredDeviceMap[address]?.name?.trim()?.takeIf { it.isNotEmpty() }
                }
            }
            if (cachedDeviceName == null) {
                cachedDeviceName = try {
                    adapter.bondedDevices
                        .firstOrNull { it.address.equals(address, ignoreCase = true) }
                        ?.name
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                } catch (_: Exception) {
                    null
                }
            }
            val nextSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            connectingSocket = nextSocket
            // The socket is published before the blocking connect() so that disconnect() on
            // another thread can close it and abort the attempt. An attempt that a disconnect()
            // has already ended publishes nothing.
            synchronized(this) {
                if (attempt != connectAttempt) {
                    closeSocket(nextSocket)
                    return
                }
                socket = nextSocket
            }
            // Blocks until connected or failed; a close by disconnect() makes it throw.
            nextSocket.connect()

            // Another connect or disconnect replaced this socket while connecting.
            if (socket !== nextSocket) {
                try {
                    nextSocket.close()
                } catch (_: Exception) {
                }
                return
            }

            setState(State.CONNECTED)
            Log.i(TAG, "Connected: mac=$address")
            // Returns when the socket is replaced or the state leaves CONNECTED, or ends by
            // throwing; cleanup happens in finally.
            readLoop(nextSocket)
        } catch (exception: Exception) {
            // Errors are reported only while this attempt still owns the field, so a close caused
            // by disconnect() stays silent.
            if (socket === connectingSocket) {
                reportError("connect $address: ${exception.toMessage()}")
            }
        } finally {
            // If the failure came before a socket was created, connectingSocket is null and
            // matches the field that disconnect() cleared, so the error is still reported and
            // state returns to DISCONNECTED.
            if (socket === connectingSocket) {
                closeSocket(connectingSocket)
                socket = null
                currentAddress = null
                setState(State.DISCONNECTED)
            }
        }
    }

    /**
     * Reads up to 1024 bytes at a time and forwards each chunk; ownership and state are rechecked
     * before every blocking read.
     */
    private fun readLoop(connectedSocket: BluetoothSocket) {
        val input = connectedSocket.inputStream
        val buffer = ByteArray(1024)

        while (socket === connectedSocket && currentState == State.CONNECTED) {
            val read = input.read(buffer)
            if (read < 0) {
                // End of stream is turned into an exception, so the worker treats it like any
                // other link failure.
                throw IOException("Bluetooth input stream closed")
            }
            if (read == 0) {
                continue
            }

            listener?.onBytesReceived(buffer.copyOf(read))
        }
    }

    /**
     * Writes on the caller's thread; an empty array succeeds without checking the connection.
     * Locking on the socket keeps concurrent send and sendSequence writes from interleaving, and a
     * write failure tears the link down.
     */
    fun send(data: ByteArray): Boolean {
        if (data.isEmpty()) {
            return true
        }

        val connectedSocket = socket
        if (connectedSocket == null || currentState != State.CONNECTED) {
            reportError("send: Bluetooth is not connected")
            return false
        }

        return try {
            synchronized(connectedSocket) {
                connectedSocket.outputStream.write(data)
                connectedSocket.outputStream.flush()
            }
            true
        } catch (exception: Exception) {
            reportError("send: ${exception.toMessage()}")
            disconnect()
            false
        }
    }

    fun sendSequence(parts: List<ByteArray>): Boolean {
        // A list with only empty parts, including an empty list, succeeds without checking the
        // connection.
        if (parts.all { it.isEmpty() }) {
            return true
        }

        val connectedSocket = socket
        if (connectedSocket == null || currentState != State.CONNECTED) {
            reportError("sendSequence: Bluetooth is not connected")
            return false
        }

        return try {
            // All parts are written under one lock, so no other send lands between them; each
            // non-empty part is flushed on its own.
            synchronized(connectedSocket) {
                parts.forEach { part ->
                    if (part.isNotEmpty()) {
                        connectedSocket.outputStream.write(part)
                        connectedSocket.outputStream.flush()
                    }
                }
            }
            true
        } catch (exception: Exception) {
            reportError("sendSequence: ${exception.toMessage()}")
            disconnect()
            false
        }
    }

    fun disconnect() {
        val connectedSocket: BluetoothSocket?
        // The field is cleared before the close, so the worker's identity checks fail and it
        // neither reports the resulting IOException nor resets state a second time. The attempt
        // is counted under the lock the worker publishes its socket under.
        synchronized(this) {
            connectedSocket = socket
            socket = null
            connectAttempt++
        }
        // Cleared before setState so the DISCONNECTED callback carries a null address.
        currentAddress = null
        cachedDeviceName = null
        closeSocket(connectedSocket)
        // setState ignores a repeat, so a second disconnect notifies nothing.
        setState(State.DISCONNECTED)
    }

    /**
     * Returns true whenever a restart was pending, even when it is dropped because a connection is
     * in progress, so the receiver suppresses onDiscoveryFinished in both cases.
     */
    private fun restartPendingDiscovery(): Boolean {
        if (!pendingDiscoveryRestart) {
            return false
        }

        pendingDiscoveryRestart = false
        discoveryRestartHandler.removeCallbacks(discoveryRestartFallback)
        if (currentState == State.CONNECTING) {
            Log.i(TAG, "Deferred discovery cancelled while RFCOMM connection is in progress")
            return true
        }

        Log.i(TAG, "Restarting discovery after previous discovery finished")
        // The result is not checked here; startDiscovery reports its own failures through onError.
        startDiscovery()
        return true
    }

    private fun cancelPendingDiscoveryRestart() {
        pendingDiscoveryRestart = false
        discoveryRestartHandler.removeCallbacks(discoveryRestartFallback)
    }

    private fun closeSocket(socketToClose: BluetoothSocket?) {
        try {
            socketToClose?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Notifies the listener only on a real change.
     */
    private fun setState(newState: State) {
        if (currentState == newState) {
            return
        }

        currentState = newState
        listener?.onStateChanged(newState, currentAddress)
    }

    private fun reportError(message: String) {
        Log.e(TAG, message)
        listener?.onError(message)
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private fun Exception.toMessage(): String = message ?: javaClass.simpleName

    /**
     * The typed getParcelableExtra is used from Android 13; older versions use the untyped form.
     */
    private fun Intent.getDevice(): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }
}
