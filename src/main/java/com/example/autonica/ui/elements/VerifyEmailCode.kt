package com.example.autonica.ui.elements

import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager

import org.json.JSONObject

suspend fun verifyEmailCode(
    email: String,
    code: String,
    uid: String
) {
    // Kept on network or parse failure and for any error code not mapped below.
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

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            val verificationToken = json.optString("verification_token")

            // A missing or blank token, or a failed rememberDealerVerification, both lead to a
            // restart message.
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
            // An unknown error value falls through to the server error message.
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
    } catch (e: Exception) {
        // Any failure keeps the server error message
    }

    WarningWindowManager.open(messageKey)
}
