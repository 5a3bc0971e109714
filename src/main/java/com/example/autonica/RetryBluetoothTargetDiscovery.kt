package com.example.autonica

import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.protocol.ProtocolSettingsManager
import kotlinx.coroutines.delay

/**
 * Waits the configured delay, then restarts Bluetooth maintenance only if the generation is
 * current, the link is disconnected, no discovery is running and no manual selection is active.
 */
internal suspend fun MainActivity.retryBluetoothTargetDiscovery(generation: Long) {
    // A null delay means no retry is set, so the function returns at once.
    val delayMs = ProtocolSettingsManager.settings.value.discoveryRetryDelayMs
        ?: return
    delay(delayMs)
    // A newer generation means another discovery round has started since this call, so this retry
    // is stale.
    if (generation != bluetoothMaintenanceDiscoveryGeneration)
        return
    if (BluetoothClassicManager.state != BluetoothClassicManager.State.DISCONNECTED)
        return
    if (BluetoothClassicManager.isDiscovering())
        return
    if (BluetoothSearchController.isManualSelectionActive)
        return
    startBluetoothMaintenance()
}
