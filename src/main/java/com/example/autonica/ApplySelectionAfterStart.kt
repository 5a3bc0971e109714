/*
 * Opens a new protocol UID cycle first, then applies the given Bluetooth selection.
 */
package com.example.autonica

import com.example.autonica.protocol.AutonicaBluetoothProtocol

suspend fun MainActivity.applySelectionAfterStart(selection: String) {
    AutonicaBluetoothProtocol.startNewUidCycleForExplicitSelection()
    applyWorkingBluetoothSelection(selection)
}
