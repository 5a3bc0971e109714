/*
 * Runs one pending database change for a device against the server and reports the outcome back to
 * the controller.
 */
package com.example.autonica.bluetooth

import android.util.Log
import com.example.autonica.registration.DeviceStatusClient

/**
 * Sends the pending create or MAC update for this uid, then passes the result, paired with its
 * action, to applyMutationResult.
 */
internal suspend fun BluetoothSearchController.sendDatabaseAction(action: BluetoothSearchController.PendingDatabaseAction) {
    // Both requests receive the uid as the same hex string from toHex.
    val uidHex = BluetoothSearchController.toHex(action.uid)

    val result = when (action) {
        is BluetoothSearchController.PendingDatabaseAction.Create -> {
            Log.i("AUTONICA_DEVICE_STATUS", "Device create requested: MAC=${action.mac}")
            DeviceStatusClient.create(uidHex, action.mac)
        }
        is BluetoothSearchController.PendingDatabaseAction.UpdateMac -> {
            Log.i("AUTONICA_DEVICE_STATUS", "MAC update requested: MAC=${action.mac}")
            DeviceStatusClient.updateMac(uidHex, action.mac)
        }
    }

    // The action is passed back together with its result, so applyMutationResult can tell a create
    // from a MAC update.
    BluetoothSearchController.applyMutationResult(action, result)
}
