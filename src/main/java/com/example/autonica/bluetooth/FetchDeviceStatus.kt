/*
 * Fetches a device's status from the server for its uid and the stored owner email. The result is
 * published to the Bluetooth search UI state only if the registration workflow that asked for it
 * is still current. The request runs outside registrationLock, the lock is held only for the
 * comparison, and a success is handed on to handleDeviceStatus.
 */
package com.example.autonica.bluetooth

import android.util.Log
import com.example.autonica.registration.DeviceStatusClient
import com.example.autonica.registration.DeviceStatusResult
import com.example.autonica.state.AutonicaStateStore

internal suspend fun fetchDeviceStatus(hexUid: String, generation: Long, uid: ByteArray) {
    // The request suspends without holding any lock, so the workflow may change before it returns.
    val result = DeviceStatusClient.request(hexUid, AutonicaStateStore.getOwnerEmail())
    // Only apply the result if the same completed workflow for this device is still active
    val current = synchronized(BluetoothSearchController.registrationLock) {
        // Generation, COMPLETE stage and uid must all match. A null workflow also counts as stale.
        BluetoothSearchController.registrationWorkflow?.let {
            // contentEquals compares the uid bytes, whereas == on arrays would compare identity.
            it.generation == generation &&
            it.stage == BluetoothSearchController.RegistrationStage.COMPLETE &&
            it.uid.contentEquals(uid)
        } == true
    }

    if (!current) {
        Log.i("AUTONICA_DEVICE_STATUS", "Stale device status result ignored")
        return
    }

    // Every outcome, errors included, is stored. Only success continues to handleDeviceStatus.
    BluetoothSearchController._uiState.value = BluetoothSearchController._uiState.value.copy(
        deviceStatusResult = result,
    )
    when (result) {
        is DeviceStatusResult.Success -> {
            val status = result.status
            // Only deviceType can be missing here, and it is logged as "-".
            Log.i(
                "AUTONICA_DEVICE_STATUS",
                "Device status received: " +
                    "HTTP=success " +
                    "deviceFound=${status.deviceFound} " +
                    "deviceType=${status.deviceType ?: "-"} " +
                    "dealer=${if (status.dealerAssigned) "assigned" else "unassigned"} " +
                    "owner=${if (status.ownerAssigned) "assigned" else "unassigned"} " +
                    "ownerComparison=${status.ownerEmailComparison}"
            )
            // Passes the same generation and uid so the handler can make its own staleness check.
            BluetoothSearchController.handleDeviceStatus(generation, uid, status)
        }
        is DeviceStatusResult.HttpError -> {
            // Error outcomes are only logged here. The result stored above is what the UI sees.
            BluetoothSearchController.logDeviceStatusError("HTTP error: status=${result.statusCode}")
        }
        is DeviceStatusResult.NetworkError -> {
            BluetoothSearchController.logDeviceStatusError("Network error: ${result.reason}")
        }
        is DeviceStatusResult.InvalidResponse -> {
            BluetoothSearchController.logDeviceStatusError("Invalid server response: ${result.reason}")
        }
    }
}
