/*
 * Submits a dealer registration for a verified device and turns the server's answer into
 * controller state and a warning window. The request runs first, and afterwards the target device
 * is checked again. Only then are the verification fields changed under registrationLock and the
 * displayed status patched. Every path past the stale check opens exactly one warning window,
 * chosen by a string key.
 */
package com.example.autonica.bluetooth

import android.util.Log
import com.example.autonica.registration.DealerRegistrationResult
import com.example.autonica.registration.DeviceStatusClient
import com.example.autonica.registration.DeviceStatusResult
import com.example.autonica.ui.WarningWindowManager

internal suspend fun sendDealerRegistration(
    verification: BluetoothSearchController.DealerVerification,
    company: String,
    contactName: String,
    phone: String,
    contactInfo: String,
    context: BluetoothSearchController.RegistrationDeviceContext
) {
    // The request carries the verification's uid and token, and no lock is held while it runs.
    val result = DeviceStatusClient.registerDealer(
        verification.uid,
        verification.token,
        company,
        contactName,
        phone,
        contactInfo
    )

    // The registration target may have changed while the request was running
    if (!BluetoothSearchController.isCurrentRegistrationDevice(context)) {
        Log.i("AUTONICA_REGISTRATION", "Stale dealer registration result ignored")
        return
    }

    when (result) {
        is DealerRegistrationResult.Success -> {
            // A stored result that is not a Success yields null here, which then fails the uid
            // comparison below.
            val status = BluetoothSearchController.uiState.value.deviceStatusResult
                .let { it as? DeviceStatusResult.Success }
                ?.status

            // Even after success, the displayed status must still be for this uid and a dealer
            // registration must still be open. Otherwise the user is asked to restart.
            if (status?.uid != verification.uid || BluetoothSearchController.currentDealerRegistrationUid() == null) {
                // Nothing has been changed before this warning, so the verification stays as it
                // was.
                WarningWindowManager.open("dealer_registration_restart_required")
                return
            }

            // These three fields change together under registrationLock. Other holders of the lock
            // never see the verification cleared without the flash expectation set.
            synchronized(BluetoothSearchController.registrationLock) {
                BluetoothSearchController.dealerVerification = null
                BluetoothSearchController.dealerFlashExpectedEmail = result.dealer.email
                BluetoothSearchController.dealerFlashSuccessPending = true
            }
            // Patches the displayed status with the dealer details the server returned, so the UI
            // shows the assignment straight away.
            BluetoothSearchController._uiState.value = BluetoothSearchController.uiState.value.copy(
                deviceStatusResult = DeviceStatusResult.Success(
                    status.copy(
                        dealerAssigned = true,
                        dealerCompany = result.dealer.company,
                        dealerContactName = result.dealer.contactName,
                        dealerPhone = result.dealer.phone,
                        dealerEmail = result.dealer.email,
                        dealerContactInfo = result.dealer.contactInfo
                    )
                )
            )
            // The confirm window opens only after the flags and the displayed status are in place.
            WarningWindowManager.open("dealer_flash_write_confirm")
        }

        is DealerRegistrationResult.Failure -> {
            // Only token failures drop the verification. Other failures keep it, so the same
            // verification can be resubmitted.
            if (result.error == "invalid_verification_token" || result.error == "verification_expired") {
                synchronized(BluetoothSearchController.registrationLock) {
                    BluetoothSearchController.dealerVerification = null
                }
            }
            // Both token errors lead to the restart warning. Any unrecognised error code gets the
            // generic warning.
            val warning = when (result.error) {
                "dealer_already_assigned" -> "dealer_already_assigned"
                "dealer_details_required" -> "dealer_details_required"
                "invalid_verification_token",
                "verification_expired" -> "dealer_registration_restart_required"
                else -> "dealer_registration_error"
            }
            // E.g. "verification_expired" clears the verification and opens the restart warning.
            // "dealer_details_required" keeps the verification and opens its own warning.
            WarningWindowManager.open(warning)
        }
    }
}
