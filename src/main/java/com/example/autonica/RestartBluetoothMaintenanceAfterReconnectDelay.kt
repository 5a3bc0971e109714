/*
 * Waits the configured reconnect delay, then restarts Bluetooth maintenance if the classic manager
 * is still disconnected.
 */
package com.example.autonica

import android.util.Log
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.protocol.ProtocolSettingsManager
import kotlinx.coroutines.delay

suspend fun MainActivity.restartBluetoothMaintenanceAfterReconnectDelay() {
    // With no reconnect delay configured, nothing waits and nothing is restarted.
    val reconnectDelayMs = ProtocolSettingsManager.settings.value.reconnectDelayMs ?: return
    delay(reconnectDelayMs)

    // Any other state after the delay skips the restart.
    if (BluetoothClassicManager.state == BluetoothClassicManager.State.DISCONNECTED) {
        Log.i("AUTONICA_BT", "Connection unavailable, restarting Bluetooth maintenance")
        startBluetoothMaintenance()
    }
}
