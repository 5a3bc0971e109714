/*
 * Holds, under one lock, the Bluetooth name and type chosen as the working device, plus two flags
 * that decide when a UID request may be sent. select stores the name, arms the request and emits
 * the name on selectionEvents. onConnected re-arms the request when the peer MAC differs from the
 * last one that delivered a UID, and onDisconnected re-arms it when the session ends. A caller
 * claims the request through consumePendingUidRequest, then either confirmUidReceived clears both
 * flags and records the MAC, or releaseUidRequestInFlight re-arms it.
 */
package com.example.autonica.bluetooth

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WorkingDeviceSelectionState {
    private const val UID_TAG = "AUTONICA_UID"
    private val lock = Any()
    private var selectedWorkingBluetoothName: String? = null
    private var selectedWorkingDeviceType: String? = null
    private var lastSuccessfulUidMac: String? = null
    /**
     * Pending means a request should be sent, and in-flight means one was claimed but not yet
     * confirmed or released; a claim succeeds only when pending is true and in-flight is false.
     */
    private var uidRequestPending = false
    private var uidRequestInFlight = false
    /**
     * With no replay and one spare slot, tryEmit never suspends, but a name emitted while a
     * collector's slot is full, or while nothing collects, is lost.
     */
    private val _selectionEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val selectionEvents: SharedFlow<String> = _selectionEvents.asSharedFlow()

    val bluetoothName: String?
        get() = synchronized(lock) { selectedWorkingBluetoothName }

    val deviceType: String?
        get() = synchronized(lock) { selectedWorkingDeviceType }

    fun hasPendingUidRequest(): Boolean = synchronized(lock) { uidRequestPending }

    fun hasUidRequestInFlight(): Boolean = synchronized(lock) { uidRequestInFlight }

    fun select(bluetoothName: String, deviceType: String?) {
        val normalizedName = bluetoothName.trim()
        // A blank type is stored as null.
        val normalizedType = deviceType?.trim()?.takeIf { it.isNotEmpty() }
        // A blank name leaves all state untouched and emits nothing.
        if (normalizedName.isEmpty()) {
            return
        }
        synchronized(lock) {
            selectedWorkingBluetoothName = normalizedName
            selectedWorkingDeviceType = normalizedType
            uidRequestPending = true
            // Clearing in-flight lets the newly selected device's request be claimed even if an
            // earlier claim was never resolved.
            uidRequestInFlight = false
        }
        Log.i(UID_TAG, "Working Bluetooth name selected from index: $normalizedName")
        Log.i(UID_TAG, "UID request pending set")
        _selectionEvents.tryEmit(normalizedName)
    }

    fun onConnected(address: String?) {
        val normalizedAddress = normalizeAddress(address) ?: return
        synchronized(lock) {
            // Before any selection, connections do not change the flags.
            if (selectedWorkingBluetoothName == null) {
                return
            }
            // A different device than the one that last delivered a UID needs a new request
            val previous = lastSuccessfulUidMac
            // The first connection after start, with no previous MAC, changes nothing; because
            // both sides are normalized, "aa:bb " and "AA:BB" count as the same device.
            if (previous != null && previous != normalizedAddress) {
                uidRequestPending = true
                uidRequestInFlight = false
                Log.i(UID_TAG, "Connected MAC changed: previous=$previous current=$normalizedAddress; UID request pending set")
            }
        }
    }

    fun onDisconnected() {
        val hasSelectedDevice: Boolean
        synchronized(lock) {
            hasSelectedDevice = selectedWorkingBluetoothName != null
            if (hasSelectedDevice) {
                uidRequestPending = true
            }
            // In-flight is cleared even when nothing is selected.
            uidRequestInFlight = false
        }
        if (hasSelectedDevice) {
            Log.i(UID_TAG, "Bluetooth session ended; working UID request rearmed")
        }
    }

    fun consumePendingUidRequest(action: (String) -> Boolean): Boolean {
        synchronized(lock) {
            val selectedName = selectedWorkingBluetoothName
            if (!uidRequestPending || uidRequestInFlight || selectedName.isNullOrEmpty()) {
                return false
            }
            // The action runs while the lock is held, so other threads block on every member until
            // it returns; a false result leaves both flags as they were, so the request stays
            // claimable.
            if (!action(selectedName)) {
                return false
            }
            uidRequestInFlight = true
            return true
        }
    }

    fun releaseUidRequestInFlight() {
        synchronized(lock) {
            // Pending is set even without a selection, but a claim still fails until a name
            // exists.
            uidRequestPending = true
            uidRequestInFlight = false
        }
    }

    fun confirmUidReceived(address: String?): Boolean {
        // A null or blank address returns false and changes no flags.
        val normalizedAddress = normalizeAddress(address) ?: return false
        synchronized(lock) {
            lastSuccessfulUidMac = normalizedAddress
            uidRequestPending = false
            uidRequestInFlight = false
        }
        Log.i(UID_TAG, "UID request completed for MAC=$normalizedAddress")
        return true
    }

    private fun normalizeAddress(address: String?): String? {
        // Locale.ROOT keeps uppercasing independent of the device locale.
        return address?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
    }
}
