package com.example.autonica.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.logging.AppLog
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.protocol.FlashManager
import com.example.autonica.registration.DeviceMutationResult
import com.example.autonica.registration.DeviceMutationStatus
import com.example.autonica.registration.DeviceStatus
import com.example.autonica.registration.DeviceStatusResult
import com.example.autonica.registration.OwnerEmailComparison
import com.example.autonica.registration.RegisteredPairStore
import com.example.autonica.state.AutonicaStateStore
import com.example.autonica.ui.WarningWindowManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

object BluetoothSearchController {
    private const val REGISTRATION_TAG = "AUTONICA_REGISTRATION"
    private const val DEVICE_STATUS_TAG = "AUTONICA_DEVICE_STATUS"
    /**
     * Length every accepted UID must have. The stored protocol UID, the UID callback, the status
     * request and the device context all reject any other size, so a UID of the wrong length does
     * not move a workflow to COMPLETE.
     */
    private const val UID_SIZE_BYTES = 24

    /**
     * Normal path is PAIRING to CONNECTING on BOND_BONDED, then READING_UID when the candidate
     * reports CONNECTED, then COMPLETE when the UID callback is accepted. Adopting an already
     * connected device starts directly at READING_UID or COMPLETE. FAILED is set only by
     * failRegistrationWorkflow, which then removes the workflow if its generation is still
     * current.
     */
    internal enum class RegistrationStage {
        PAIRING,
        CONNECTING,
        READING_UID,
        COMPLETE,
        FAILED,
    }

    /**
     * A server change waiting for the user to confirm it. It keeps the generation and its own UID
     * copy so applyMutationResult can discard the result when the workflow changed while the
     * request was in flight.
     */
    internal sealed interface PendingDatabaseAction {
        val generation: Long
        val uid: ByteArray
        val mac: String

        /**
         * Chosen by handleDeviceStatus when the server reports the device as not found.
         */
        data class Create(
            override val generation: Long,
            override val uid: ByteArray,
            override val mac: String,
        ) : PendingDatabaseAction

        /**
         * Chosen when the server knows the device under a different MAC. mac holds the current
         * Bluetooth address of the candidate, not the server's value.
         */
        data class UpdateMac(
            override val generation: Long,
            override val uid: ByteArray,
            override val mac: String,
        ) : PendingDatabaseAction
    }

    /**
     * stage and uid are mutable and are changed only while holding registrationLock.
     * candidateAddress is stored trimmed and uppercased by its creators, and later checks compare
     * it with == against other uppercased addresses, so it must stay in that form.
     */
    internal data class RegistrationWorkflow(
        val generation: Long,
        val candidateAddress: String,
        var stage: RegistrationStage,
        var uid: ByteArray? = null,
    )

    /**
     * uid is the uppercase hex UID this dealer login was accepted for. It is stored only by
     * rememberDealerVerification, and only when it equals currentDealerRegistrationUid at that
     * moment.
     */
    internal data class DealerVerification(
        val uid: String,
        val email: String,
        val token: String,
    )

    /**
     * Snapshot taken when an asynchronous flash or server operation starts.
     * isCurrentRegistrationDeviceLocked later compares its generation, address and UID with the
     * live workflow and the live connection to decide whether the result still applies.
     */
    internal data class RegistrationDeviceContext(
        val generation: Long,
        val uid: ByteArray,
        val address: String,
    )

    /**
     * Monitor for registrationWorkflow, registrationGeneration, registrationConnectCallInProgress,
     * pendingDatabaseAction and all dealer fields. _uiState is not guarded by it, so UI updates
     * happen after the locked section has decided what to do.
     */
    internal val registrationLock = Any()
    internal var registrationWorkflow: RegistrationWorkflow? = null

    // Incremented whenever the registration target changes, so late callbacks can be recognised as stale.
    private var registrationGeneration = 0L
    /**
     * True only while connectRegistrationCandidate is inside BluetoothClassicManager.connect. A
     * DISCONNECTED event for the same generation during that call then does not invalidate the
     * workflow.
     */
    private var registrationConnectCallInProgress = false
    /**
     * Written by handleDeviceStatus, also to null when no change is needed. It is taken exactly
     * once by confirmDatabaseAction and dropped by cancelDatabaseAction or by any change of
     * device.
     */
    private var pendingDatabaseAction: PendingDatabaseAction? = null
    internal var dealerVerification: DealerVerification? = null
    /**
     * Dealer email last confirmed by the server for the current device. confirmDealerFlashWrite
     * writes this value into the device flash and refuses when it is null or blank.
     */
    internal var dealerFlashExpectedEmail: String? = null
    /**
     * Read and reset in the same locked step of handleDealerFlashData. The dealer success window
     * therefore opens at most once per set, and only after the flash content matches.
     */
    internal var dealerFlashSuccessPending = false
    /**
     * Only one FlashManager read or write runs at a time. The flag is claimed by
     * beginDealerFlashOperationLocked and released by completeDealerFlashOperation, and only by
     * the context stored next to it.
     */
    private var dealerFlashCheckInProgress = false
    private var dealerFlashOperationContext: RegistrationDeviceContext? = null
    /**
     * SupervisorJob keeps one failing request from cancelling the others. leave does not cancel
     * this scope, so launched requests run to the end and rely on generation checks to drop their
     * results.
     */
    private val statusRequestScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keys passed to WarningWindowManager.open, which selects the dialog to show. Each failure
     * kind maps to one of these keys.
     */
    private const val DEVICE_MAC_UPDATE_WARNING = "device_mac_update_confirm"
    private const val DEVICE_CREATE_WARNING = "device_create_confirm"
    private const val DEVICE_MAC_CONFLICT_WARNING = "device_mac_conflict"
    private const val DEVICE_DATABASE_ERROR_WARNING = "device_database_operation_error"
    private const val DEVICE_DATABASE_CHANGED_WARNING = "device_database_changed"
    private const val DEVICE_REGISTRATION_SUCCESS_WARNING = "device_registration_success"
    private const val DEVICE_BUSY_WARNING = "device_busy"
    private const val DEALER_REGISTRATION_SUCCESS_WARNING = "dealer_registration_success"
    private const val DEALER_DETAILS_REQUIRED_WARNING = "dealer_details_required"
    private const val DEALER_ALREADY_ASSIGNED_WARNING = "dealer_already_assigned"
    private const val DEALER_RESTART_WARNING = "dealer_registration_restart_required"
    private const val DEALER_REGISTRATION_ERROR_WARNING = "dealer_registration_error"
    private const val DEALER_FLASH_WRITE_CONFIRM_WARNING = "dealer_flash_write_confirm"
    private const val DEALER_FLASH_MISMATCH_WARNING = "dealer_flash_mismatch"
    private const val DEALER_FLASH_ERROR_WARNING = "dealer_flash_error"

    /**
     * Immutable snapshot for the screen. Updates replace it through copy, so any field not named
     * in a copy keeps its previous value.
     */
    data class UiState(
        val active: Boolean = false,
        val searching: Boolean = false,
        val devices: List<BluetoothClassicManager.DeviceInfo> = emptyList(),
        val selectedAddresses: Set<String> = emptySet(),
        val onlineAddresses: Set<String> = emptySet(),
        val confirmedCurrentAddress: String? = null,
        val pendingSwitchAddress: String? = null,
        val deviceStatusResult: DeviceStatusResult? = null,
        val dealerFlashVerified: Boolean = false,
    ) {
        val registrationCandidateAddress: String?
            get() = confirmedCurrentAddress

        /**
         * Returns the confirmed address only when the last status is a Success with deviceFound
         * and its MAC, trimmed and uppercased, equals confirmedCurrentAddress. For example, a
         * server MAC of "a1:b2:c3:d4:e5:f6" matches the confirmed "A1:B2:C3:D4:E5:F6". A missing
         * MAC, a failed status or deviceFound false gives null.
         */
        val serverConfirmedAddress: String?
            get() {
                val status = (deviceStatusResult as? DeviceStatusResult.Success)?.status ?: return null
                val statusMac = status.mac?.trim()?.uppercase(Locale.ROOT) ?: return null
                return statusMac.takeIf { status.deviceFound && it == confirmedCurrentAddress }
            }
    }

    /**
     * Most writes read value, build a copy and assign it. refresh is the exception and uses
     * updateAndGet to detect changes made meanwhile.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    @Volatile
    private var manualSelectionActive = false

    @Volatile
    private var deviceKey: String = ""

    @Volatile
    private var onManualModeFinished: (() -> Unit)? = null

    @Volatile
    private var onSelectedAddressesChanged: ((Set<String>) -> Unit)? = null

    /**
     * Prepares the device registry and the state store that later calls read and write.
     */
    fun initialize(context: Context) {
        BluetoothDeviceRegistry.initialize(context)
        AutonicaStateStore.initialize(context)
    }

    fun setOnManualModeFinished(callback: (() -> Unit)?) {
        onManualModeFinished = callback
    }

    fun setOnSelectedAddressesChanged(callback: ((Set<String>) -> Unit)?) {
        onSelectedAddressesChanged = callback
    }

    /**
     * True from enter until leave, since only those two set UiState.active.
     */
    val isActive: Boolean
        get() = _uiState.value.active

    val isManualSelectionActive: Boolean
        get() = manualSelectionActive

    /**
     * Rebuilds the screen from bonded devices whose name starts with the trimmed prefix, ignoring
     * case. The registration workflow under the lock is not cancelled here, so
     * adoptCurrentConnectedDevice can continue it.
     */
    fun enter(deviceName: String) {
        deviceKey = deviceName.trim()
        manualSelectionActive = true
        val devices = BluetoothClassicManager.getBondedDevices()
            .filter { it.name.startsWith(deviceKey, ignoreCase = true) }
        // A fresh UiState drops any earlier confirmed address, server status and pending switch.
        _uiState.value = UiState(
            active = true,
            devices = devices,
            selectedAddresses = BluetoothDeviceRegistry.getMacs(deviceKey),
        )
        // A connect still in progress is cut off, so that only a finished connection is adopted
        // below.
        if (BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTING) {
            BluetoothClassicManager.disconnect()
        }
        adoptCurrentConnectedDevice()
        Log.i("AUTONICA_BT", "MANUAL SEARCH ENTER: namePrefix=$deviceKey bonded=${_uiState.value.devices.size}")
    }

    /**
     * manualSelectionActive is cleared first, and onManualModeFinished is then invoked directly
     * instead of through finishManualSelection. The device list stays in the state for the next
     * enter to replace.
     */
    fun leave() {
        manualSelectionActive = false
        cancelRegistrationWorkflow("search page left")
        val currentState = _uiState.value
        _uiState.value = currentState.copy(active = false, searching = false)
        Log.i("AUTONICA_BT", "MANUAL SEARCH LEAVE: discoveryWasActive=${currentState.searching}")
        onManualModeFinished?.invoke()
    }

    /**
     * Returns the server UID only when the device may be assigned to a dealer. The server must
     * report the device as found with no dealer, its MAC must match the confirmed address, the
     * workflow must be COMPLETE with a UID whose hex equals the server UID, and the candidate must
     * still be connected. toHex gives uppercase, so a lowercase server UID never matches. JVM
     * monitors are reentrant, so callers already holding registrationLock may call it.
     */
    fun currentDealerRegistrationUid(): String? {
        val currentState = _uiState.value
        val status = (currentState.deviceStatusResult as? DeviceStatusResult.Success)?.status ?: return null
        synchronized(registrationLock) {
            val registration = registrationWorkflow
            return status.uid.takeIf {
                status.deviceFound && !status.dealerAssigned &&
                    currentState.serverConfirmedAddress != null &&
                    registration?.stage == RegistrationStage.COMPLETE &&
                    registration.uid?.let { uid -> toHex(uid) } == status.uid &&
                    isConnectedTo(registration.candidateAddress)
            }
        }
    }

    /**
     * Hex UID of a COMPLETE workflow whose candidate is still connected. It returns null in every
     * other case, including while the UID is still being read.
     */
    fun currentConfirmedRegistrationUid(): String? = synchronized(registrationLock) {
        currentRegistrationDeviceContextLocked()?.takeIf { isConnectedTo(it.address) }?.let {
            toHex(it.uid)
        }
    }

    /**
     * Returns false and leaves any earlier verification in place when uid is not the current
     * dealer-eligible UID.
     */
    fun rememberDealerVerification(email: String, token: String, uid: String): Boolean =
        synchronized(registrationLock) {
            if (currentDealerRegistrationUid() != uid) return@synchronized false
            dealerVerification = DealerVerification(uid, email, token)
            true
        }

    /**
     * True only when the stored verification belongs to the UID that is eligible right now. A
     * device change clears dealerVerification, and a status change makes
     * currentDealerRegistrationUid differ.
     */
    fun hasDealerVerificationForCurrentUid(): Boolean = synchronized(registrationLock) {
        val uid = currentDealerRegistrationUid() ?: return@synchronized false
        dealerVerification?.uid == uid
    }

    /**
     * Requires a stored verification, its UID still being the dealer-eligible one, and a device
     * context with that same UID. If any of these fails, the user is told to restart. The captured
     * context goes to the background request so that its outcome can be checked against the device
     * that is current when it completes.
     */
    fun confirmDealerRegistration(
        company: String,
        contactName: String,
        phone: String,
        contactInfo: String,
    ) {
        val (verification, context) = synchronized(registrationLock) {
            val candidate = dealerVerification
                ?: return@synchronized null
            if (currentDealerRegistrationUid() != candidate.uid) return@synchronized null
            val candidateContext = currentRegistrationDeviceContextLocked()
                ?.takeIf { toHex(it.uid) == candidate.uid }
                ?: return@synchronized null
            candidate to candidateContext
        } ?: run {
            WarningWindowManager.open(DEALER_RESTART_WARNING)
            return
        }
        WarningWindowManager.close()
        statusRequestScope.launch {
            sendDealerRegistration(
                verification = verification,
                company = company,
                contactName = contactName,
                phone = phone,
                contactInfo = contactInfo,
                context = context,
            )
        }
    }

    /**
     * Only the dialog closes, and dealerVerification is kept, so the user can confirm again.
     */
    fun cancelDealerMutation() {
        WarningWindowManager.close()
    }

    /**
     * Writes the server-confirmed dealer email into the DILER flash object as UTF-8 and then reads
     * it back. The write is refused with the restart warning when there is no expected email, no
     * complete connected device, or another flash operation already running.
     */
    fun confirmDealerFlashWrite() {
        val (email, context) = synchronized(registrationLock) {
            val expectedEmail = dealerFlashExpectedEmail?.takeIf { it.isNotBlank() }
                ?: return@synchronized null
            val candidateContext = currentRegistrationDeviceContextLocked()
                ?: return@synchronized null
            if (!beginDealerFlashOperationLocked(candidateContext)) return@synchronized null
            expectedEmail to candidateContext
        } ?: run {
            WarningWindowManager.open(DEALER_RESTART_WARNING)
            return
        }
        WarningWindowManager.close()
        FlashManager.write(
            FlashManager.ObjectType.DILER,
            email.toByteArray(Charsets.UTF_8),
        ) { result ->
            if (!completeDealerFlashOperation(context)) {
                logStaleDealerFlashResult("WRITE", context)
                resumeDealerFlashCheckForCurrentDevice()
                return@write
            }
            // A successful write is verified by reading the object back instead of trusting the
            // write status alone.
            if (result.status == FlashManager.Status.SUCCESS) {
                readDealerFlash(email, context)
            } else {
                dealerFlashFailed("WRITE status=${result.status}", context)
            }
        }
    }

    /**
     * Starts a new discovery for the current prefix. It disconnects a half-open connect and
     * cancels the registration workflow, which bumps the generation so that late callbacks from
     * the old target are ignored.
     */
    fun refresh() {
        if (!isActive) return
        if (deviceKey.isEmpty()) return
        manualSelectionActive = true
        if (BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTING) {
            BluetoothClassicManager.disconnect()
        }
        cancelRegistrationWorkflow("new discovery")
        val oldDevices = _uiState.value.devices
        val oldOnline = _uiState.value.onlineAddresses
        val cleared = _uiState.value.copy(
            searching = true,
            devices = confirmedDeviceList(),
            selectedAddresses = BluetoothDeviceRegistry.getMacs(deviceKey),
            onlineAddresses = emptySet(),
            pendingSwitchAddress = null,
        )
        _uiState.value = cleared
        Log.i("AUTONICA_BT", "MANUAL DISCOVERY START: namePrefix=$deviceKey")
        // When discovery does not start, searching is turned off and the previous device list and
        // online set are put back when possible.
        if (!BluetoothClassicManager.startSelectionDiscovery()) {
            // Restore the previous list only if nothing else changed the state in the meantime.
            _uiState.updateAndGet { current ->
                if (current === cleared) {
                    // === compares the exact object, so any intervening assignment counts as a
                    // change even if it produced an equal state, and only searching is reset then.
                    cleared.copy(searching = false, devices = oldDevices, onlineAddresses = oldOnline)
                } else {
                    current.copy(searching = false)
                }
            }
            Log.i("AUTONICA_BT", "MANUAL DISCOVERY NOT STARTED")
        }
    }

    /**
     * Manual selection path. The tapped address must belong to a listed device whose name matches
     * the prefix. Success arrives later through onConnectionStateChanged or onBondStateChanged
     * unless the device is already connected.
     */
    fun toggleSelection(address: String) {
        val normalizedMac = address.trim().uppercase(Locale.ROOT)
        val devices = _uiState.value.devices
        val deviceExists = devices.any { it.address.equals(normalizedMac, ignoreCase = true) }
        val prefixMatches = devices.any {
            it.address.equals(normalizedMac, ignoreCase = true) &&
                it.name.startsWith(deviceKey, ignoreCase = true)
        }
        val device = devices.firstOrNull {
            it.address.equals(normalizedMac, ignoreCase = true) &&
                it.name.startsWith(deviceKey, ignoreCase = true)
        }
        Log.i(
            "AUTONICA_BT",
            "MANUAL SELECT: mac=$normalizedMac deviceFound=$deviceExists prefixMatch=$prefixMatches bondState=${device?.bondState ?: "unknown"} state=${BluetoothClassicManager.getState()} pendingSwitchAddress=${_uiState.value.pendingSwitchAddress}",
        )
        if (device == null) {
            val reason = if (!deviceExists) "device_not_found" else "prefix_mismatch"
            Log.i("AUTONICA_BT", "MANUAL SELECT EARLY EXIT: mac=$normalizedMac reason=$reason")
            return
        }
        // The registration workflow is cancelled, so the pending-switch handling in the callbacks,
        // which only runs without a workflow, applies to this selection.
        manualSelectionActive = true
        cancelRegistrationWorkflow("manual device selected")

        // Selecting the device that is already connected completes immediately without
        // reconnecting.
        if (BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTED &&
            BluetoothClassicManager.getCurrentAddress()?.equals(normalizedMac, ignoreCase = true) == true
        ) {
            Log.i("AUTONICA_BT", "MANUAL SELECT: mac=$normalizedMac route=already_connected")
            completeManualConnection(normalizedMac)
            return
        }

        if (BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTING ||
            BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTED
        ) BluetoothClassicManager.disconnect()
        // Marks this address as the manual target. Callbacks compare incoming addresses against
        // it, and failManualConnection only acts while it still matches.
        _uiState.value = _uiState.value.copy(pendingSwitchAddress = normalizedMac)
        // A bonded device is connected at once. Any other bond state starts pairing, and
        // onBondStateChanged connects after BOND_BONDED.
        val started = if (device.bondState == BluetoothDevice.BOND_BONDED) {
            Log.i("AUTONICA_BT", "MANUAL SELECT: mac=$normalizedMac route=connect bondState=${device.bondState}")
            connectManualAddress(normalizedMac)
        } else {
            Log.i("AUTONICA_BT", "MANUAL SELECT: mac=$normalizedMac route=pair bondState=${device.bondState}")
            BluetoothClassicManager.pair(normalizedMac)
        }
        // Reverts the selection immediately when neither connect nor pair could be started.
        if (!started) failManualConnection(normalizedMac, "operation did not start")
    }

    /**
     * Starts registration for one listed device. An unbonded device is accepted only if the last
     * discovery saw it online, because pairing needs it in range.
     */
    fun selectRegistrationCandidate(address: String) {
        val normalizedMac = address.trim().uppercase(Locale.ROOT)
        // Selecting the device the server already confirmed is ignored, which keeps its status and
        // dealer state.
        if (normalizedMac == _uiState.value.serverConfirmedAddress) return

        val device = _uiState.value.devices.firstOrNull {
            it.address.equals(normalizedMac, ignoreCase = true)
        } ?: return
        if (device.bondState != BluetoothDevice.BOND_BONDED &&
            normalizedMac !in _uiState.value.onlineAddresses) return

        manualSelectionActive = true
        // New generation first, so callbacks belonging to the previous target fail their
        // generation checks, then the device-specific state is cleared and the new workflow
        // stored.
        val workflow = synchronized(registrationLock) {
            registrationGeneration += 1
            clearDeviceSpecificStateLocked()
            RegistrationWorkflow(
                generation = registrationGeneration,
                candidateAddress = normalizedMac,
                stage = if (device.bondState == BluetoothDevice.BOND_BONDED) {
                    RegistrationStage.CONNECTING
                } else {
                    RegistrationStage.PAIRING
                },
            ).also { registrationWorkflow = it }
        }
        _uiState.value = _uiState.value.copy(
            confirmedCurrentAddress = null,
            pendingSwitchAddress = normalizedMac,
            deviceStatusResult = null,
            dealerFlashVerified = false,
        )
        Log.i(
            REGISTRATION_TAG,
            "Registration candidate selected: MAC=$normalizedMac bondState=${device.bondState} generation=${workflow.generation}",
        )

        // The bonded case connects now. In the pairing case, onBondStateChanged moves the workflow
        // on after BOND_BONDED, and a refused pair fails the workflow at once.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            connectRegistrationCandidate(workflow.generation, normalizedMac)
        } else if (!BluetoothClassicManager.pair(normalizedMac)) {
            failRegistrationWorkflow(workflow.generation, normalizedMac, "pairing did not start")
        }
    }

    /**
     * Sends an identify command only to the confirmed device while it is the live connection. It
     * returns false when there is no confirmed address, another device is connected, the command
     * text does not parse, or sending fails.
     */
    fun sendRegistrationIdentify(commandText: String?): Boolean {
        val address = _uiState.value.confirmedCurrentAddress ?: return false
        val connectedAddress = BluetoothClassicManager.getCurrentAddress()
            ?.trim()?.uppercase(Locale.ROOT)
        if (BluetoothClassicManager.getState() != BluetoothClassicManager.State.CONNECTED ||
            connectedAddress != address
        ) {
            Log.w(REGISTRATION_TAG, "Registration identify rejected: candidate=$address connected=${connectedAddress ?: "-"}")
            return false
        }
        val command = ButtonCommandDispatcher.parse(commandText) ?: return false
        val sent = AutonicaBluetoothProtocol.sendCommandPayload(command.bytes)
        Log.i(REGISTRATION_TAG, "Registration identify sent=$sent MAC=$address")
        return sent
    }

    /**
     * Refuses an empty address and any address seen online by the last discovery; otherwise it
     * returns the result of removing the bond.
     */
    fun removePairing(address: String): Boolean {
        val normalizedMac = address.trim().uppercase(Locale.ROOT)
        if (normalizedMac.isEmpty() ||
            _uiState.value.onlineAddresses.any { it.equals(normalizedMac, ignoreCase = true) }
        ) return false
        return BluetoothClassicManager.removeBond(normalizedMac)
    }

    /**
     * Ignored unless the screen is open and a manual selection is running, so discoveries started
     * elsewhere do not show the spinner.
     */
    fun onDiscoveryStarted() {
        if (!isActive || !manualSelectionActive) return
        _uiState.value = _uiState.value.copy(searching = true)
    }

    /**
     * Merges the confirmed device with the devices found by discovery that match the prefix.
     * Online addresses are only those found by this discovery. Manual selection ends when no
     * registration or switch is waiting, and finishManualSelection acts only after the screen has
     * been left.
     */
    fun onDiscoveryFinished() {
        if (!isActive || !manualSelectionActive) return
        val discoveredDevices = BluetoothClassicManager.getDiscoveredDevices()
            .filter { it.name.startsWith(deviceKey, ignoreCase = true) }
        // Keyed by uppercase address, and discovered devices are put after the confirmed ones, so
        // a discovered entry replaces the confirmed entry for the same address.
        val visibleDevices = linkedMapOf<String, BluetoothClassicManager.DeviceInfo>()
        confirmedDeviceList().forEach { visibleDevices[it.address.uppercase(Locale.ROOT)] = it }
        discoveredDevices.forEach { visibleDevices[it.address.uppercase(Locale.ROOT)] = it }
        // Sorted by name, then address. For example, "Car B" comes before "Car C", and two devices
        // both named "Car A" are ordered by MAC.
        val visibleList = visibleDevices.values.sortedWith(
            compareBy(BluetoothClassicManager.DeviceInfo::name, BluetoothClassicManager.DeviceInfo::address),
        )
        val onlineAddresses = discoveredDevices.map { it.address.uppercase(Locale.ROOT) }.toSet()
        _uiState.value = _uiState.value.copy(
            searching = false,
            devices = visibleList,
            selectedAddresses = BluetoothDeviceRegistry.getMacs(deviceKey),
            onlineAddresses = onlineAddresses,
        )
        Log.i("AUTONICA_BT", "MANUAL DISCOVERY FINISH: namePrefix=$deviceKey online=${onlineAddresses.size} visible=${visibleList.size}")
        if (synchronized(registrationLock) { registrationWorkflow } == null &&
            _uiState.value.pendingSwitchAddress == null
        ) finishManualSelection()
    }

    /**
     * Only devices already listed are updated. Late bond events for other devices are ignored, as
     * is every event while the list is empty.
     */
    fun onBondStateChanged(device: BluetoothClassicManager.DeviceInfo) {
        if (!isActive) return
        val devices = _uiState.value.devices
        if (devices.isEmpty()) return
        if (devices.none { it.address.equals(device.address, ignoreCase = true) }) return
        // The new info is appended last and associateBy keeps the last value per key, so it
        // replaces the old entry. For example, an address listed with BOND_NONE becomes
        // BOND_BONDED.
        val mergedDevices = (devices + device)
            .associateBy { it.address.uppercase(Locale.ROOT) }
            .values
            .sortedWith(compareBy(BluetoothClassicManager.DeviceInfo::name, BluetoothClassicManager.DeviceInfo::address))
        _uiState.value = _uiState.value.copy(devices = mergedDevices)

        // A manual switch is handled only while no registration workflow exists. BOND_NONE fails
        // the switch and BOND_BONDED connects. Intermediate states such as bonding change nothing,
        // and the method returns either way.
        val normalizedPendingAddress = _uiState.value.pendingSwitchAddress
            ?.takeIf {
                synchronized(registrationLock) { registrationWorkflow } == null &&
                    it.equals(device.address, ignoreCase = true)
            }
        if (normalizedPendingAddress != null) {
            when (device.bondState) {
                BluetoothDevice.BOND_NONE -> failManualConnection(normalizedPendingAddress, "pairing failed or was cancelled")
                BluetoothDevice.BOND_BONDED -> if (!connectManualAddress(normalizedPendingAddress)) {
                    failManualConnection(normalizedPendingAddress, "connect did not start")
                }
            }
            return
        }

        // A device that lost its bond is deselected in the registry. Listeners are notified only
        // in that case, although the state always receives the fresh registry set.
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            BluetoothDeviceRegistry.setMacSelected(deviceKey, device.address, false)
        }
        val selectedAddresses = BluetoothDeviceRegistry.getMacs(deviceKey)
        _uiState.value = _uiState.value.copy(selectedAddresses = selectedAddresses)
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            onSelectedAddressesChanged?.invoke(selectedAddresses)
        }

        // Only a workflow for this address that is still pairing reacts. In other stages bond
        // events are already past or not relevant.
        val registration = synchronized(registrationLock) { registrationWorkflow }
            ?.takeIf {
                it.candidateAddress.equals(device.address, ignoreCase = true) &&
                    it.stage == RegistrationStage.PAIRING
            } ?: return
        when (device.bondState) {
            BluetoothDevice.BOND_BONDED -> {
                synchronized(registrationLock) {
                    // The lock was released after reading the workflow, so the generation is
                    // checked again before moving a possibly newer workflow to CONNECTING.
                    if (registrationWorkflow?.generation == registration.generation) {
                        registrationWorkflow?.stage = RegistrationStage.CONNECTING
                    }
                }
                connectRegistrationCandidate(registration.generation, registration.candidateAddress)
            }

            BluetoothDevice.BOND_NONE -> failRegistrationWorkflow(
                registration.generation,
                registration.candidateAddress,
                "pairing failed or was cancelled",
            )
        }
    }

    fun onTargetBonded(device: BluetoothClassicManager.DeviceInfo) {
        onBondStateChanged(device)
    }

    fun onDeviceFound(device: BluetoothClassicManager.DeviceInfo) {
    }

    /**
     * CONNECTED completes a pending manual switch to that same address, or otherwise adopts the
     * connected device while the screen is open. DISCONNECTED fails a pending manual switch, or
     * otherwise invalidates the registration device. connectRegistrationCandidate also calls this
     * directly when the candidate is already connected.
     */
    fun onConnectionStateChanged(
        state: BluetoothClassicManager.State,
        address: String?,
    ) {
        when (state) {
            BluetoothClassicManager.State.CONNECTED -> {
                val connectedAddress = address?.trim()?.uppercase(Locale.ROOT)
                val hasRegistrationWorkflow = synchronized(registrationLock) {
                    registrationWorkflow != null
                }
                val pendingAddress = _uiState.value.pendingSwitchAddress
                    ?.takeIf { !hasRegistrationWorkflow }
                // pendingSwitchAddress is stored uppercased and the incoming address is uppercased
                // above, so a plain comparison is enough.
                if (connectedAddress != null && pendingAddress == connectedAddress) {
                    completeManualConnection(connectedAddress)
                } else if (isActive) {
                    adoptCurrentConnectedDevice()
                }
            }

            BluetoothClassicManager.State.CONNECTING -> Unit
            BluetoothClassicManager.State.DISCONNECTED -> {
                val hasRegistrationWorkflow = synchronized(registrationLock) {
                    registrationWorkflow != null
                }
                val pendingAddress = _uiState.value.pendingSwitchAddress
                    ?.takeIf { !hasRegistrationWorkflow }
                // A pending manual switch takes priority, and the registration branch below is not
                // reached.
                if (pendingAddress != null) {
                    failManualConnection(pendingAddress, "Bluetooth disconnected")
                    return
                }
                val disconnectedWorkflow = synchronized(registrationLock) {
                    registrationWorkflow
                } ?: return
                // A disconnect reported while our own connect call is running belongs to that attempt.
                val connectCallInProgress = synchronized(registrationLock) {
                    registrationConnectCallInProgress &&
                        registrationWorkflow?.generation == disconnectedWorkflow.generation
                }
                if (!connectCallInProgress) {
                    invalidateRegistrationDevice("Bluetooth disconnected")
                }
            }
        }
    }

    /**
     * Takes over the live connection when its device name matches the prefix. It either starts a
     * workflow for it, continues a workflow that was waiting for this connection, or only shows
     * the device in the list.
     */
    private fun adoptCurrentConnectedDevice() {
        if (!isActive || deviceKey.isEmpty()) return
        val connectedDevice = currentConnectedDevice() ?: return
        val connectedAddress = connectedDevice.address.trim().uppercase(Locale.ROOT)
        // Triple of (workflow to continue, whether to adopt the device, whether to save its MAC).
        val adoption = synchronized(registrationLock) {
            // The connection is checked again under the lock, because it may have dropped since
            // currentConnectedDevice read it.
            if (!isActive || !isConnectedTo(connectedAddress)) {
                return@synchronized null
            }
            val existingWorkflow = registrationWorkflow
            if (existingWorkflow == null) {
                // With no workflow, the UID the protocol already holds is reused when it has the
                // right length, giving COMPLETE. Otherwise the UID is read again. The MAC is not
                // written to the registry in this branch.
                registrationGeneration += 1
                clearDeviceSpecificStateLocked()
                val storedUid = AutonicaBluetoothProtocol.uidInfo
                    ?.rawBytes?.takeIf { it.size == UID_SIZE_BYTES }?.copyOf()
                val workflow = RegistrationWorkflow(
                    generation = registrationGeneration,
                    candidateAddress = connectedAddress,
                    stage = if (storedUid != null) RegistrationStage.COMPLETE else RegistrationStage.READING_UID,
                    uid = storedUid,
                )
                registrationWorkflow = workflow
                return@synchronized Triple(workflow, true, false)
            }
            when {
                // A connection to some other device while a candidate is pending is neither
                // adopted nor saved.
                existingWorkflow.candidateAddress != connectedAddress -> {
                    Log.i(
                        REGISTRATION_TAG,
                        "Non-candidate CONNECTED ignored: expected=${existingWorkflow.candidateAddress} actual=$connectedAddress",
                    )
                    Triple(null, false, false)
                }
                // Expected connection of the candidate: it moves to reading the UID, and its MAC
                // replaces the saved one.
                existingWorkflow.stage == RegistrationStage.CONNECTING -> {
                    existingWorkflow.stage = RegistrationStage.READING_UID
                    Triple(existingWorkflow, true, true)
                }
                else -> Triple(null, true, false)
            }
        } ?: return
        val (restoredWorkflow, shouldAdopt, shouldSaveMac) = adoption
        if (!shouldAdopt) return
        if (shouldSaveMac) saveConnectedMac(connectedAddress)
        val visibleDevices = (_uiState.value.devices + connectedDevice)
            .associateBy { it.address.uppercase(Locale.ROOT) }
            .values
            .sortedWith(compareBy(BluetoothClassicManager.DeviceInfo::name, BluetoothClassicManager.DeviceInfo::address))
        val currentUiState = _uiState.value
        // Only a COMPLETE restored workflow sets the confirmed address. For example, a READING_UID
        // workflow keeps the current confirmed address, which may be null after a clear.
        val restoredAddress = restoredWorkflow
            ?.takeIf { it.stage == RegistrationStage.COMPLETE }
            ?.candidateAddress
            ?: _uiState.value.confirmedCurrentAddress
        _uiState.value = currentUiState.copy(
            devices = visibleDevices,
            confirmedCurrentAddress = restoredAddress,
        )

        // Follow-up work runs outside the lock. A READING_UID workflow asks the device for its
        // UID, and a COMPLETE one goes straight to the server status request.
        when (restoredWorkflow?.stage) {
            RegistrationStage.READING_UID -> {
                Log.i(REGISTRATION_TAG, "Connected device adopted; UID confirmation started: MAC=$connectedAddress generation=${restoredWorkflow.generation}")
                requestRegistrationUid(restoredWorkflow.generation, connectedAddress)
            }

            RegistrationStage.COMPLETE -> {
                Log.i(REGISTRATION_TAG, "Current UID-confirmed device adopted: MAC=$connectedAddress generation=${restoredWorkflow.generation}")
                requestDeviceStatus(
                    restoredWorkflow.generation,
                    restoredWorkflow.uid!!.copyOf(),
                )
            }

            else -> Unit
        }
    }

    /**
     * Connects the registration candidate for one generation, doing nothing if that generation is
     * no longer current.
     */
    private fun connectRegistrationCandidate(
        generation: Long,
        candidateAddress: String,
    ) {
        // When the candidate is already the live connection, the CONNECTED handling runs now,
        // because no new state change will be reported.
        if (BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTED &&
            BluetoothClassicManager.getCurrentAddress()
                ?.equals(candidateAddress, ignoreCase = true) == true
        ) {
            onConnectionStateChanged(BluetoothClassicManager.State.CONNECTED, candidateAddress)
            return
        }
        // The in-progress flag is set in the same locked step as the generation check, so a
        // disconnect during the call is attributed to this attempt.
        val shouldStart = synchronized(registrationLock) {
            (registrationWorkflow?.generation == generation).also { eligible ->
                if (eligible) registrationConnectCallInProgress = true
            }
        }
        if (!shouldStart) return
        val started = try {
            BluetoothClassicManager.connect(candidateAddress)
        } finally {
            synchronized(registrationLock) {
                registrationConnectCallInProgress = false
            }
        }
        if (!started) failRegistrationWorkflow(generation, candidateAddress, "connect did not start")
    }

    /**
     * Asks the connected candidate for its UID. The callback accepts the result only if the
     * workflow, its generation, stage and address, the request context, the reported address and
     * the UID length all still match.
     */
    private fun requestRegistrationUid(
        generation: Long,
        expectedAddress: String,
    ) {
        val connectedAddress = BluetoothClassicManager.getCurrentAddress()
            ?.trim()?.uppercase(Locale.ROOT)
        // Failing here does nothing if the workflow has already moved on, because
        // failRegistrationWorkflow checks generation, address and stage.
        if (BluetoothClassicManager.getState() != BluetoothClassicManager.State.CONNECTED ||
            connectedAddress != expectedAddress
        ) {
            failRegistrationWorkflow(
                generation,
                expectedAddress,
                "UID request rejected for current MAC=${connectedAddress ?: "-"}",
            )
            return
        }

        val started = AutonicaBluetoothProtocol.requestUid(
            AutonicaBluetoothProtocol.UidRequestContext.REGISTRATION,
        ) { outcome ->
            when (outcome) {
                is AutonicaBluetoothProtocol.UidRequestOutcome.Success -> {
                    val result = outcome.result
                    val uidBytes = result.uid.rawBytes
                    val workflow = synchronized(registrationLock) {
                        registrationWorkflow
                            ?.takeIf {
                                it.generation == generation &&
                                    it.candidateAddress == expectedAddress &&
                                    it.stage == RegistrationStage.READING_UID &&
                                    result.context == AutonicaBluetoothProtocol.UidRequestContext.REGISTRATION &&
                                    result.address.equals(expectedAddress, ignoreCase = true) &&
                                    uidBytes.size == UID_SIZE_BYTES
                            }
                            ?.also {
                                // The UID is stored and COMPLETE set in the same locked step as
                                // the checks, so a competing callback cannot observe a
                                // half-updated workflow.
                                it.uid = uidBytes.copyOf()
                                it.stage = RegistrationStage.COMPLETE
                            }
                    }
                    if (workflow == null) {
                        Log.w(
                            REGISTRATION_TAG,
                            "Stale or invalid registration UID callback ignored: MAC=${result.address} bytes=${uidBytes.size} generation=$generation",
                        )
                        return@requestUid
                    }
                    // The device becomes confirmed only once its UID is known, and the selection
                    // is persisted under the current prefix.
                    _uiState.value = _uiState.value.copy(
                        confirmedCurrentAddress = expectedAddress,
                        pendingSwitchAddress = null,
                    )
                    val storageOk = AutonicaStateStore.setBluetoothSelection(deviceKey, expectedAddress)
                    Log.i(REGISTRATION_TAG, "REGISTRATION UID OK MAC=$expectedAddress selectionSaved=$storageOk")
                    finishManualSelection()
                    requestDeviceStatus(workflow.generation, uidBytes)
                }

                is AutonicaBluetoothProtocol.UidRequestOutcome.Failure -> failRegistrationWorkflow(
                    generation,
                    expectedAddress,
                    "UID request failed: ${outcome.reason}",
                )
            }
        }
        if (!started) failRegistrationWorkflow(generation, expectedAddress, "UID request did not start")
    }

    /**
     * Starts the server status request for a 24-byte UID on the IO scope. The generation and raw
     * UID are passed along with the hex form so that a result can be matched against the workflow
     * later.
     */
    private fun requestDeviceStatus(
        generation: Long,
        uid: ByteArray,
    ) {
        if (uid.size != UID_SIZE_BYTES) {
            logDeviceStatusError("Invalid UID before device status request: bytes=${uid.size}")
            return
        }
        val hexUid = toHex(uid)
        Log.i(DEVICE_STATUS_TAG, "Device status request started")
        statusRequestScope.launch {
            fetchDeviceStatus(
                hexUid = hexUid,
                generation = generation,
                uid = uid,
            )
        }
    }

    /**
     * Runs only when the pending action is a Create; a pending action of the other type stays
     * untouched.
     */
    fun confirmDeviceCreate() {
        confirmDatabaseAction(PendingDatabaseAction.Create::class.java)
    }

    /**
     * Runs only when the pending action is an UpdateMac.
     */
    fun confirmDeviceMacUpdate() {
        confirmDatabaseAction(PendingDatabaseAction.UpdateMac::class.java)
    }

    /**
     * Dropping the pending action means a later confirm call does nothing until a new status
     * arrives.
     */
    fun cancelDatabaseAction() {
        synchronized(registrationLock) {
            pendingDatabaseAction = null
        }
        WarningWindowManager.close()
        Log.i(DEVICE_STATUS_TAG, "Database change cancelled by user")
    }

    /**
     * Turns a server status into at most one pending database action. It only considers a COMPLETE
     * workflow of the same generation with the same UID, so results for an older or different
     * device are ignored.
     */
    internal fun handleDeviceStatus(
        generation: Long,
        uid: ByteArray,
        status: DeviceStatus,
    ) {
        val action = synchronized(registrationLock) {
            val workflow = registrationWorkflow
            if (workflow == null ||
                workflow.generation != generation ||
                workflow.stage != RegistrationStage.COMPLETE
            ) return@synchronized null
            val workflowUid = workflow.uid
            if (workflowUid == null || !workflowUid.contentEquals(uid)) return@synchronized null
            // Not found leads to Create. Found with a MAC that differs from the candidate,
            // ignoring case, leads to UpdateMac. For example, "aa:bb:cc:dd:ee:ff" against
            // "AA:BB:CC:DD:EE:FF" needs no action. A found status without a MAC also gives null.
            val pending: PendingDatabaseAction? = if (!status.deviceFound) {
                PendingDatabaseAction.Create(generation, uid.copyOf(), workflow.candidateAddress)
            } else {
                status.mac
                    ?.takeIf { !it.equals(workflow.candidateAddress, ignoreCase = true) }
                    ?.let { PendingDatabaseAction.UpdateMac(generation, uid.copyOf(), workflow.candidateAddress) }
            }
            // Also overwritten with null, so an older prompt cannot be confirmed after a newer
            // status.
            pendingDatabaseAction = pending
            pending
        }
        when (action) {
            is PendingDatabaseAction.Create -> {
                Log.i(DEVICE_STATUS_TAG, "Device not found; create confirmation requested")
                WarningWindowManager.open(DEVICE_CREATE_WARNING)
            }

            is PendingDatabaseAction.UpdateMac -> {
                Log.i(DEVICE_STATUS_TAG, "MAC mismatch: current=${action.mac}")
                WarningWindowManager.open(DEVICE_MAC_UPDATE_WARNING)
            }

            null -> {
                Log.i(DEVICE_STATUS_TAG, "Stored MAC matches current Bluetooth MAC")
                // When no change is needed, a found device's UID is saved locally, and its flash
                // dealer email is checked when a dealer is assigned.
                if (status.deviceFound) RegisteredPairStore.saveRegisteredUid(uid)
                if (status.deviceFound && status.dealerAssigned) checkDealerFlash(status)
            }
        }
    }

    /**
     * Reads the DILER flash object to compare it with the server's dealer email. It starts only
     * for a non-blank email, a current device whose UID hex equals the status UID, and a free
     * flash slot.
     */
    private fun checkDealerFlash(status: DeviceStatus) {
        val dealerEmail = status.dealerEmail?.takeIf { it.isNotBlank() } ?: return
        val context = synchronized(registrationLock) {
            val candidateContext = currentRegistrationDeviceContextLocked()
                ?.takeIf { toHex(it.uid) == status.uid }
                ?: return
            if (!beginDealerFlashOperationLocked(candidateContext)) return
            dealerFlashExpectedEmail = dealerEmail
            candidateContext
        }
        FlashManager.read(FlashManager.ObjectType.DILER) { result ->
            if (!completeDealerFlashOperation(context)) {
                logStaleDealerFlashResult("READ", context)
                resumeDealerFlashCheckForCurrentDevice()
                return@read
            }
            when (result.status) {
                FlashManager.Status.SUCCESS -> handleDealerFlashData(dealerEmail, result.data, context)
                // A missing object offers to write the expected email instead of reporting an
                // error.
                FlashManager.Status.NOT_FOUND -> WarningWindowManager.open(DEALER_FLASH_WRITE_CONFIRM_WARNING)
                else -> dealerFlashFailed("READ status=${result.status}", context)
            }
        }
    }

    /**
     * Read-back after a write. The write callback released the slot first, so this claims it
     * again; a claim refused because another operation took the slot or the device changed is
     * logged as stale.
     */
    private fun readDealerFlash(
        email: String,
        context: RegistrationDeviceContext,
    ) {
        val started = synchronized(registrationLock) {
            beginDealerFlashOperationLocked(context)
        }
        if (!started) {
            logStaleDealerFlashResult("READ after WRITE start", context)
            return
        }
        FlashManager.read(FlashManager.ObjectType.DILER) { result ->
            if (!completeDealerFlashOperation(context)) {
                logStaleDealerFlashResult("READ after WRITE", context)
                resumeDealerFlashCheckForCurrentDevice()
                return@read
            }
            when (result.status) {
                // Unlike the first check, NOT_FOUND after a write counts as a failure.
                FlashManager.Status.SUCCESS -> handleDealerFlashData(email, result.data, context)
                else -> dealerFlashFailed("READ after WRITE status=${result.status}", context)
            }
        }
    }

    /**
     * Compares the flash content, decoded as UTF-8 and trimmed, with the expected email exactly
     * and case-sensitively. Empty or missing content offers a write, a different email opens the
     * mismatch warning, and an equal email marks the device as verified.
     */
    private fun handleDealerFlashData(
        expectedEmail: String,
        data: ByteArray?,
        context: RegistrationDeviceContext,
    ) {
        if (!isCurrentRegistrationDevice(context)) {
            logStaleDealerFlashResult("data", context)
            return
        }
        val storedEmail = data?.let { String(it, Charsets.UTF_8).trim() } ?: ""
        if (storedEmail.isEmpty()) {
            WarningWindowManager.open(DEALER_FLASH_WRITE_CONFIRM_WARNING)
            return
        }
        if (storedEmail != expectedEmail) {
            AppLog.error("DILER FLASH", "Stored DILER email does not match server-confirmed email")
            WarningWindowManager.open(DEALER_FLASH_MISMATCH_WARNING)
            return
        }
        // The success flag is consumed in the same locked step as the device check, so only a
        // result for the current device can use it.
        val showSuccess = synchronized(registrationLock) {
            if (!isCurrentRegistrationDeviceLocked(context)) return@synchronized false
            dealerFlashExpectedEmail = expectedEmail
            val pending = dealerFlashSuccessPending
            dealerFlashSuccessPending = false
            pending
        }
        // Checked again after leaving the lock, because the device may have changed before the UI
        // update, and because the locked section also returns false for a stale device.
        if (!isCurrentRegistrationDevice(context)) {
            logStaleDealerFlashResult("success", context)
            return
        }
        _uiState.value = _uiState.value.copy(dealerFlashVerified = true)
        if (showSuccess) {
            WarningWindowManager.open(DEALER_REGISTRATION_SUCCESS_WARNING)
        }
    }

    /**
     * Failures for a device that is no longer current are only logged, so they cannot show an
     * error over the new device.
     */
    private fun dealerFlashFailed(
        reason: String,
        context: RegistrationDeviceContext,
    ) {
        if (!isCurrentRegistrationDevice(context)) {
            logStaleDealerFlashResult("failure", context)
            return
        }
        AppLog.error("DILER FLASH", reason)
        WarningWindowManager.open(DEALER_FLASH_ERROR_WARNING)
    }

    private fun refreshCurrentDeviceStatus() {
        val request = synchronized(registrationLock) {
            val workflow = registrationWorkflow
                ?.takeIf {
                    val uid = it.uid
                    it.stage == RegistrationStage.COMPLETE && uid != null && uid.size == UID_SIZE_BYTES
                }
                ?: return@synchronized null
            workflow.generation to workflow.uid!!.copyOf()
        } ?: return
        requestDeviceStatus(request.first, request.second)
    }

    /**
     * Takes and clears the pending action in one locked step, so a second confirm for the same
     * action launches nothing. Class.isInstance checks that the confirmed button matches the
     * pending kind.
     */
    private fun confirmDatabaseAction(expectedType: Class<out PendingDatabaseAction>) {
        val action = synchronized(registrationLock) {
            pendingDatabaseAction
                ?.takeIf { expectedType.isInstance(it) }
                ?.also { pendingDatabaseAction = null }
        } ?: return
        WarningWindowManager.close()
        statusRequestScope.launch {
            sendDatabaseAction(action)
        }
    }

    /**
     * Applies a server change result only while the workflow that requested it is still COMPLETE
     * with the same generation and UID.
     */
    internal fun applyMutationResult(
        action: PendingDatabaseAction,
        result: DeviceMutationResult,
    ) {
        val stillActive = synchronized(registrationLock) {
            val current = registrationWorkflow
            current?.generation == action.generation &&
                current.stage == RegistrationStage.COMPLETE &&
                current.uid?.contentEquals(action.uid) == true
        }
        if (!stillActive) {
            Log.i(DEVICE_STATUS_TAG, "Stale database operation result ignored")
            return
        }
        when (result) {
            is DeviceMutationResult.Success -> {
                // The earlier status is patched with the new MAC and deviceFound set to true.
                // Without an earlier Success, a status is built from the action's UID and the
                // returned MAC with found set to true.
                val oldStatus = (_uiState.value.deviceStatusResult as? DeviceStatusResult.Success)?.status
                val newStatus = oldStatus?.copy(
                    mac = result.mac,
                    deviceFound = true,
                ) ?: DeviceStatus(
                    toHex(action.uid),
                    result.mac,
                    true,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    OwnerEmailComparison.ABSENT,
                )
                _uiState.value = _uiState.value.copy(
                    deviceStatusResult = DeviceStatusResult.Success(newStatus),
                )
                // The UID is saved after every success. The registration success window opens only
                // for CREATED, not for a MAC update.
                RegisteredPairStore.saveRegisteredUid(action.uid)
                if (result.status == DeviceMutationStatus.CREATED) {
                    WarningWindowManager.open(DEVICE_REGISTRATION_SUCCESS_WARNING)
                }
                Log.i(DEVICE_STATUS_TAG, "Database operation success: status=${result.status} MAC=${result.mac}")
            }

            DeviceMutationResult.MacConflict -> mutationFailed(
                "MAC already belongs to another device",
                DEVICE_MAC_CONFLICT_WARNING,
            )

            DeviceMutationResult.StateChanged -> mutationFailed(
                "Database state changed before confirmation",
                DEVICE_DATABASE_CHANGED_WARNING,
            )

            is DeviceMutationResult.HttpError -> mutationFailed(
                "HTTP error: status=${result.statusCode}",
                DEVICE_DATABASE_ERROR_WARNING,
            )

            is DeviceMutationResult.NetworkError -> mutationFailed(
                "Network error: ${result.reason}",
                DEVICE_DATABASE_ERROR_WARNING,
            )

            is DeviceMutationResult.InvalidResponse -> mutationFailed(
                "Invalid server response: ${result.reason}",
                DEVICE_DATABASE_ERROR_WARNING,
            )
        }
    }

    /**
     * Logs the reason, then shows the matching warning.
     */
    private fun mutationFailed(
        message: String,
        warning: String,
    ) {
        logDeviceStatusError(message)
        WarningWindowManager.open(warning)
    }

    /**
     * Written to both Logcat and the app's own log.
     */
    internal fun logDeviceStatusError(message: String) {
        Log.e(DEVICE_STATUS_TAG, message)
        AppLog.error(DEVICE_STATUS_TAG, message)
    }

    /**
     * Caller must hold registrationLock. The generation is not changed here, and an in-flight
     * flash operation keeps its slot until its callback, which then finds the device stale.
     */
    private fun clearDeviceSpecificStateLocked() {
        registrationWorkflow = null
        registrationConnectCallInProgress = false
        pendingDatabaseAction = null
        dealerVerification = null
        dealerFlashExpectedEmail = null
        dealerFlashSuccessPending = false
    }

    /**
     * Same reset as cancelRegistrationWorkflow, but it also ends a pending manual selection. The
     * also block receives the workflow before it is cleared, so the log names the lost device.
     */
    private fun invalidateRegistrationDevice(reason: String) {
        val workflow = synchronized(registrationLock) {
            registrationGeneration += 1
            registrationWorkflow.also { clearDeviceSpecificStateLocked() }
        }
        _uiState.value = _uiState.value.copy(
            confirmedCurrentAddress = null,
            pendingSwitchAddress = null,
            deviceStatusResult = null,
            dealerFlashVerified = false,
        )
        if (workflow != null) Log.i(REGISTRATION_TAG, "Registration device invalidated: MAC=${workflow.candidateAddress} stage=${workflow.stage} reason=$reason")
        finishManualSelection()
    }

    /**
     * Bumps the generation, clears all device state and resets the confirmed address, pending
     * switch, status and dealer flag in the screen state. Manual selection is left as it is.
     */
    private fun cancelRegistrationWorkflow(reason: String) {
        val cancelledWorkflow = synchronized(registrationLock) {
            registrationGeneration += 1
            registrationWorkflow.also { clearDeviceSpecificStateLocked() }
        }
        _uiState.value = _uiState.value.copy(
            confirmedCurrentAddress = null,
            pendingSwitchAddress = null,
            deviceStatusResult = null,
            dealerFlashVerified = false,
        )
        if (cancelledWorkflow != null) Log.i(REGISTRATION_TAG, "Registration workflow cancelled: MAC=${cancelledWorkflow.candidateAddress} stage=${cancelledWorkflow.stage} reason=$reason")
    }

    /**
     * Caller must hold registrationLock. It returns a copy of the COMPLETE workflow's identity
     * only when the UID has 24 bytes and the candidate is the live connection, and null in every
     * other case.
     */
    private fun currentRegistrationDeviceContextLocked(): RegistrationDeviceContext? {
        val workflow = registrationWorkflow ?: return null
        val uid = workflow.uid
        if (workflow.stage != RegistrationStage.COMPLETE ||
            uid == null ||
            uid.size != UID_SIZE_BYTES ||
            !isConnectedTo(workflow.candidateAddress)
        ) return null
        return RegistrationDeviceContext(
            generation = workflow.generation,
            uid = uid.copyOf(),
            address = workflow.candidateAddress,
        )
    }

    internal fun isCurrentRegistrationDevice(context: RegistrationDeviceContext): Boolean =
        synchronized(registrationLock) { isCurrentRegistrationDeviceLocked(context) }

    /**
     * Caller must hold registrationLock. A context counts as current when generation, stage,
     * address and UID content all match and the address is still connected.
     */
    private fun isCurrentRegistrationDeviceLocked(context: RegistrationDeviceContext): Boolean {
        val workflow = registrationWorkflow ?: return false
        return workflow.generation == context.generation &&
            workflow.stage == RegistrationStage.COMPLETE &&
            workflow.candidateAddress == context.address &&
            workflow.uid?.contentEquals(context.uid) == true &&
            isConnectedTo(context.address)
    }

    /**
     * Caller must hold registrationLock. It refuses while another flash operation runs or when the
     * context is stale, and otherwise stores its own copy of the context as owner.
     */
    private fun beginDealerFlashOperationLocked(context: RegistrationDeviceContext): Boolean {
        if (dealerFlashCheckInProgress || !isCurrentRegistrationDeviceLocked(context)) return false
        dealerFlashCheckInProgress = true
        dealerFlashOperationContext = context.copy(uid = context.uid.copyOf())
        return true
    }

    /**
     * Returns false both when the caller does not own the slot, which leaves the slot as it is,
     * and when the owner's device is no longer current, which releases the slot. Callers treat
     * both cases as stale.
     */
    private fun completeDealerFlashOperation(context: RegistrationDeviceContext): Boolean =
        synchronized(registrationLock) {
            val operation = dealerFlashOperationContext
            val owned = dealerFlashCheckInProgress &&
                operation?.generation == context.generation &&
                operation.address == context.address &&
                operation.uid.contentEquals(context.uid)
            if (!owned) return@synchronized false
            dealerFlashCheckInProgress = false
            dealerFlashOperationContext = null
            isCurrentRegistrationDeviceLocked(context)
        }

    private fun logStaleDealerFlashResult(
        operation: String,
        context: RegistrationDeviceContext,
    ) {
        Log.i(
            REGISTRATION_TAG,
            "Stale DILER Flash $operation result ignored: MAC=${context.address} generation=${context.generation}",
        )
    }

    /**
     * Restarts the dealer flash check from the last Success status in the screen state.
     * checkDealerFlash still refuses it unless that status UID belongs to the current device.
     */
    private fun resumeDealerFlashCheckForCurrentDevice() {
        val status = (_uiState.value.deviceStatusResult as? DeviceStatusResult.Success)?.status
            ?: return
        if (status.deviceFound && status.dealerAssigned) checkDealerFlash(status)
    }

    /**
     * address must already be trimmed and uppercased, because it is compared with ==. For example,
     * "a1:b2:..." never matches a live "A1:B2:...".
     */
    private fun isConnectedTo(address: String): Boolean =
        BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTED &&
            BluetoothClassicManager.getCurrentAddress()
            ?.trim()?.uppercase(Locale.ROOT) == address

    /**
     * Ends an unfinished workflow of the given generation and address. COMPLETE and FAILED
     * workflows, and workflows of any other generation, are ignored.
     */
    private fun failRegistrationWorkflow(
        generation: Long,
        candidateAddress: String,
        reason: String,
    ) {
        val failed = synchronized(registrationLock) {
            registrationWorkflow
                ?.takeIf {
                    it.generation == generation &&
                        it.candidateAddress == candidateAddress &&
                        it.stage != RegistrationStage.COMPLETE &&
                        it.stage != RegistrationStage.FAILED
                }
                ?.also {
                    it.stage = RegistrationStage.FAILED
                }
        }
        if (failed == null) return
        // The lock was released after marking FAILED, so the workflow is removed only if no newer
        // one replaced it meanwhile.
        synchronized(registrationLock) {
            if (registrationWorkflow?.generation == generation) {
                registrationWorkflow = null
                registrationConnectCallInProgress = false
            }
        }
        _uiState.value = _uiState.value.copy(
            pendingSwitchAddress = null,
        )
        Log.e(REGISTRATION_TAG, "Registration workflow failed: MAC=$candidateAddress reason=$reason")
        WarningWindowManager.open(DEVICE_BUSY_WARNING)
        // Reconnects the device that was confirmed before, if there is one and it is not the live
        // connection.
        restoreConfirmedConnection()
        finishManualSelection()
    }

    /**
     * Does nothing while the screen is open. After leave it fires the callback once and clears the
     * flag so later calls stay silent.
     */
    private fun finishManualSelection() {
        if (!isActive && manualSelectionActive) {
            manualSelectionActive = false
            onManualModeFinished?.invoke()
        }
    }

    /**
     * The registry entry for the prefix is replaced by this address, and the selection shrinks to
     * it alone.
     */
    private fun completeManualConnection(connectedAddress: String) {
        saveConnectedMac(connectedAddress)
        val selectedAddresses = setOf(connectedAddress)
        _uiState.value = _uiState.value.copy(
            selectedAddresses = selectedAddresses,
            pendingSwitchAddress = null,
        )
        // finishManualSelection runs even if the listener throws.
        try {
            onSelectedAddressesChanged?.invoke(selectedAddresses)
        } finally {
            finishManualSelection()
        }
    }

    private fun saveConnectedMac(connectedAddress: String) {
        BluetoothDeviceRegistry.replaceMac(deviceKey, connectedAddress)
    }

    /**
     * Returns whether a connection to address is established or under way. A live connection
     * completes at once, a connect already running for the same address is left alone, and any
     * other case starts a new connect.
     */
    private fun connectManualAddress(address: String): Boolean {
        val connectedAddress = BluetoothClassicManager.getCurrentAddress()?.trim()?.uppercase(Locale.ROOT)
        val state = BluetoothClassicManager.getState()
        if (connectedAddress == address) {
            when (state) {
                BluetoothClassicManager.State.CONNECTED -> {
                    Log.i("AUTONICA_BT", "MANUAL CONNECT REQUEST: mac=$address state=$state connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=already_connected")
                    completeManualConnection(address)
                    Log.i("AUTONICA_BT", "MANUAL CONNECT RESULT: mac=$address started=true state=${BluetoothClassicManager.getState()} connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=already_connected")
                    return true
                }

                BluetoothClassicManager.State.CONNECTING -> {
                    Log.i("AUTONICA_BT", "MANUAL CONNECT REQUEST: mac=$address state=$state connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=already_connecting")
                    Log.i("AUTONICA_BT", "MANUAL CONNECT RESULT: mac=$address started=true state=${BluetoothClassicManager.getState()} connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=already_connecting")
                    return true
                }

                BluetoothClassicManager.State.DISCONNECTED -> Unit
            }
        }
        Log.i("AUTONICA_BT", "MANUAL CONNECT REQUEST: mac=$address state=$state connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=connect")
        val started = BluetoothClassicManager.connect(address)
        Log.i("AUTONICA_BT", "MANUAL CONNECT RESULT: mac=$address started=$started state=${BluetoothClassicManager.getState()} connectPermission=${BluetoothClassicManager.hasConnectPermission()} route=connect")
        return started
    }

    /**
     * Acts only while address is still the pending switch, so a late failure for an older target
     * is ignored. The selection is rebuilt from the registry.
     */
    private fun failManualConnection(
        address: String,
        reason: String,
    ) {
        val currentState = _uiState.value
        if (currentState.pendingSwitchAddress?.equals(address, ignoreCase = true) == true) {
            _uiState.value = currentState.copy(
                selectedAddresses = BluetoothDeviceRegistry.getMacs(deviceKey),
                pendingSwitchAddress = null,
            )
            Log.e("AUTONICA_BT", "Manual Bluetooth selection failed: MAC=$address reason=$reason")
            finishManualSelection()
        }
    }

    /**
     * Describes the live connection when its name starts with the prefix. The name comes from the
     * live device or, failing that, from the bonded entry. A bonded entry is returned as is, and
     * otherwise a BOND_BONDED entry is built, because the device is connected.
     */
    private fun currentConnectedDevice(): BluetoothClassicManager.DeviceInfo? {
        if (BluetoothClassicManager.getState() != BluetoothClassicManager.State.CONNECTED) return null
        val address = BluetoothClassicManager.getCurrentAddress()?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val bondedDevice = BluetoothClassicManager.getBondedDevices()
            .firstOrNull { it.address.equals(address, ignoreCase = true) }
        val name = BluetoothClassicManager.getCurrentDeviceName()?.trim()?.takeIf { it.isNotEmpty() }
            ?: bondedDevice?.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        if (!name.startsWith(deviceKey, ignoreCase = true)) return null
        return bondedDevice ?: BluetoothClassicManager.DeviceInfo(
            name = name,
            address = address,
            bondState = BluetoothDevice.BOND_BONDED,
        )
    }

    /**
     * Keeps only the listed entry for the confirmed address. If it is not listed, the live
     * connection is used when it is that device, and the result is empty without a confirmed
     * address.
     */
    private fun confirmedDeviceList(): List<BluetoothClassicManager.DeviceInfo> {
        val confirmedAddress = _uiState.value.confirmedCurrentAddress ?: return emptyList()
        return _uiState.value.devices
            .filter { it.address.equals(confirmedAddress, ignoreCase = true) }
            .ifEmpty {
                listOfNotNull(currentConnectedDevice()?.takeIf { it.address.equals(confirmedAddress, ignoreCase = true) })
            }
    }

    /**
     * Reconnects the confirmed device if it is not the live connection; whether the connect starts
     * is not checked.
     */
    private fun restoreConfirmedConnection() {
        val confirmedAddress = _uiState.value.confirmedCurrentAddress ?: return
        val connected = BluetoothClassicManager.getState() == BluetoothClassicManager.State.CONNECTED &&
            BluetoothClassicManager.getCurrentAddress()?.equals(confirmedAddress, ignoreCase = true) == true
        if (!connected) {
            Log.i(REGISTRATION_TAG, "Restoring confirmed device: MAC=$confirmedAddress")
            BluetoothClassicManager.connect(confirmedAddress)
        }
    }

    /**
     * Two uppercase hex digits per byte, with and 0xFF avoiding sign extension. For example, byte
     * -1 gives "FF" and 10 gives "0A", so a 24-byte UID becomes 48 characters.
     */
    internal fun toHex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }
}
