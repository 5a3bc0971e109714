/*
 * Asks the server to email a code to the given address, then opens a warning window with the
 * outcome: code sent, invalid email, or the server error key kept by default when the reply is
 * anything else or the request fails.
 */
package com.example.autonica.ui.elements

import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager

import org.json.JSONObject

suspend fun requestEmailCode(
    email: String
) {
    var messageKey = "owner_authorization_server_error"

    try {
        val response = ServerResourceManager.postJson(
            ServerResourceManager.apiUrl("email_code_request.php"),
            JSONObject()
                .put("email", email)
                .toString()
        )

        val json = JSONObject(response.body)

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            // Empties any earlier code entry once a new code is on its way.
            TextInputValues.set("registration_code", "")
            messageKey = "owner_authorization_code_sent"
        } else if (json.optString("error") == "invalid_email") {
            messageKey = "owner_authorization_invalid_email"
        }
    } catch (e: Exception) {
        // Any failure keeps the server error message
    }

    WarningWindowManager.open(messageKey)
}
