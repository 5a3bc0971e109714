/*
 * After the adapter startup delay, starts Bluetooth maintenance only if Bluetooth is enabled,
 * disconnected and no manual selection is active.
 */
package com.example.autonica

import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.protocol.ProtocolSettingsManager
import kotlinx.coroutines.delay

suspend fun MainActivity.maintainBluetoothAfterAdapterStartup() {
    // A null delay setting returns at once, so maintenance is never started from here.
    val startupDelayMs = ProtocolSettingsManager.settings.value.adapterStartupDelayMs ?: return
    delay(startupDelayMs)

    val shouldStartMaintenance = BluetoothClassicManager.isBluetoothEnabled() &&
            BluetoothClassicManager.state == BluetoothClassicManager.State.DISCONNECTED &&
            !BluetoothSearchController.isManualSelectionActive
    if (shouldStartMaintenance) startBluetoothMaintenance()
}
