/*
 * Requests an email code during device registration and decides whether the user may go on to code
 * entry. A 2xx ok response completes the pending request in DeviceRegistrationEmailVerification;
 * any other response or exception marks it failed instead. Either way one warning window opens at
 * the end.
 */
package com.example.autonica.ui.elements

import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.registration.DeviceRegistrationEmailVerification
import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager
import org.json.JSONObject

suspend fun sendEmailCodeRequest(email: String, requestUid: String?) {
    var warningTextID = "owner_authorization_server_error"

    try {
        val url = ServerResourceManager.apiUrl("email_code_request.php")
        val payload = JSONObject().put("email", email).toString()
        val response = ServerResourceManager.postJson(url, payload)
        val json = JSONObject(response.body)

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            // Code entry opens only if completion returns true, requestUid is still the confirmed
            // registration uid, and the trimmed owner_email field still equals the email sent.
            val shouldOpenCodeInput = DeviceRegistrationEmailVerification.completeCodeRequest(
                uid = requestUid,
                email = email
            ) && BluetoothSearchController.currentConfirmedRegistrationUid() == requestUid

            if (
                shouldOpenCodeInput &&
                TextInputValues.get("owner_email")?.trim() == email
            ) {
                TextInputValues.setActive("owner_authorization_code", true)
                warningTextID = "owner_authorization_code_sent"
            } else {
                // The server accepted the request but one of those checks failed.
                warningTextID = "owner_authorization_restart_required"
            }
        } else {
            DeviceRegistrationEmailVerification.failCodeRequest(email)
            if (json.optString("error") == "invalid_email") {
                warningTextID = "owner_authorization_invalid_email"
            }
        }
    } catch (_: Exception) {
        // Exceptions, including an unparsable body, also fail the request and keep the server
        // error ID.
        DeviceRegistrationEmailVerification.failCodeRequest(email)
    }

    WarningWindowManager.open(warningTextID)
}
