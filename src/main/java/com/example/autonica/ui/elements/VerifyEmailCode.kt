/*
 * Sends an email and code to the server's verification endpoint and turns the reply into a
 * warning-window message key, in two variants. The registration variant hands a returned
 * verification token to BluetoothSearchController. The device variant completes or resets
 * DeviceRegistrationEmailVerification, then clears and disables the code field if its state shows
 * no requested email. Both keep the server error key when the request or JSON parsing fails, and
 * rethrow cancellation so no window opens.
 */
package com.example.autonica.ui.elements

import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.registration.DeviceRegistrationEmailVerification
import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager

import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONObject

suspend fun verifyRegistrationEmailCode(
    email: String,
    code: String,
    uid: String
) {
    var messageKey = "owner_authorization_server_error"

    try {
        val response = ServerResourceManager.postJson(
            ServerResourceManager.apiUrl("email_code_verify.php"),
            JSONObject()
                .put("email", email)
                .put("code", code)
                .toString()
        )

        val json = JSONObject(response.body)

        // Success needs both a 2xx status and ok true; a 2xx reply without ok falls to the error
        // branch.
        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            val verificationToken = json.optString("verification_token")

            // Confirmation needs a non-blank token and a true result from
            // rememberDealerVerification; otherwise the user must restart.
            messageKey = if (
                verificationToken.isNotBlank() &&
                BluetoothSearchController.rememberDealerVerification(
                    email,
                    verificationToken,
                    uid
                )
            ) {
                "dealer_registration_confirm"
            } else {
                "dealer_registration_restart_required"
            }
        } else {
            messageKey = when (json.optString("error")) {
                "invalid_email" -> "owner_authorization_invalid_email"
                "invalid_code_format" -> "owner_authorization_invalid_code_format"
                "code_not_found" -> "owner_authorization_code_not_found"
                "code_expired" -> "owner_authorization_code_expired"
                "too_many_attempts" -> "owner_authorization_too_many_attempts"
                "invalid_code" -> when (json.optInt("attempts_left", -1)) {
                    1 -> "owner_authorization_invalid_code_1"
                    2 -> "owner_authorization_invalid_code_2"
                    3 -> "owner_authorization_invalid_code_3"
                    4 -> "owner_authorization_invalid_code_4"
                    else -> "owner_authorization_invalid_code"
                }
                else -> messageKey
            }
        }
    } catch (e: CancellationException) {
        // A cancelled caller opens no warning.
        throw e
    } catch (e: Exception) {
        // Any other failure keeps the server error message
    }

    WarningWindowManager.open(messageKey)
}

suspend fun verifyDeviceEmailCode(email: String, code: String, uid: String) {
    var warningTextID = "owner_authorization_server_error"

    try {
        val url = ServerResourceManager.apiUrl("email_code_verify.php")
        val payload = JSONObject()
            .put("email", email)
            .put("code", code)
            .toString()
        val response = ServerResourceManager.postJson(url, payload)
        val json = JSONObject(response.body)

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            // Trimmed, so a whitespace-only token counts as missing.
            val verificationToken = json.optString("verification_token").trim()
            // The reply is applied only if uid is still the confirmed registration and the trimmed
            // owner_email field equals email; the email argument itself is compared untrimmed.
            val shouldCompleteVerification = verificationToken.isNotEmpty() &&
                BluetoothSearchController.currentConfirmedRegistrationUid() == uid &&
                TextInputValues.get("owner_email")?.trim() == email

            if (
                shouldCompleteVerification &&
                DeviceRegistrationEmailVerification.completeVerification(uid, email, verificationToken)
            ) {
                // Both fields are locked once verification is complete.
                TextInputValues.setActive("owner_email", false)
                TextInputValues.setActive("owner_authorization_code", false)
                warningTextID = "owner_authorization_verified"
            } else {
                // Any mismatch or failed completion discards the verification state and asks for a
                // restart.
                DeviceRegistrationEmailVerification.reset()
                warningTextID = "owner_authorization_restart_required"
            }
        } else {
            val error = json.optString("error")
            // Verification can continue only for errors outside these four, such as invalid_code,
            // invalid_code_format or an unknown error.
            DeviceRegistrationEmailVerification.verificationFailed(
                verificationCanContinue = error != "invalid_email" &&
                    error != "code_not_found" &&
                    error != "code_expired" &&
                    error != "too_many_attempts"
            )

            warningTextID = when (error) {
                "invalid_email" -> "owner_authorization_invalid_email"
                "invalid_code_format" -> "owner_authorization_invalid_code_format"
                "code_not_found" -> "owner_authorization_code_not_found"
                "code_expired" -> "owner_authorization_code_expired"
                "too_many_attempts" -> "owner_authorization_too_many_attempts"
                "invalid_code" -> {
                    val attemptsLeft = json.optInt("attempts_left", -1)
                    when (attemptsLeft) {
                        4 -> "owner_authorization_invalid_code_4"
                        3 -> "owner_authorization_invalid_code_3"
                        2 -> "owner_authorization_invalid_code_2"
                        1 -> "owner_authorization_invalid_code_1"
                        else -> "owner_authorization_invalid_code"
                    }
                }
                else -> "owner_authorization_server_error"
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing skips both the verificationFailed call and the warning window.
        throw e
    } catch (_: Exception) {
        // Exceptions, including a reply that is not JSON, leave verification able to continue.
        DeviceRegistrationEmailVerification.verificationFailed(verificationCanContinue = true)
    }

    // The state is read after the calls above, so it reflects a reset or a failure that ended
    // verification.
    val verificationRestarted = DeviceRegistrationEmailVerification
        .state
        .value
        .requestedEmail == null
    // A null requestedEmail is treated as a restart, so the code entry is emptied and disabled.
    if (verificationRestarted) {
        TextInputValues.set("owner_authorization_code", "")
        TextInputValues.setActive("owner_authorization_code", false)
    }

    WarningWindowManager.open(warningTextID)
}
