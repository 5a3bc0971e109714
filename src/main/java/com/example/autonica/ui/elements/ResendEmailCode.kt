/*
 * Asks the server to send a new code to the given email and reports the result through a single
 * warning window.
 */
package com.example.autonica.ui.elements

import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager
import org.json.JSONObject

suspend fun resendEmailCode(email: String) {
    var warningTextID = "owner_authorization_server_error"

    try {
        val url = ServerResourceManager.apiUrl("email_code_request.php")
        val payload = JSONObject().put("email", email).toString()
        val response = ServerResourceManager.postJson(url, payload)
        val json = JSONObject(response.body)

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            // On success the typed code field is cleared so the user enters the fresh code.
            TextInputValues.set("owner_authorization_code", "")
            warningTextID = "owner_authorization_code_sent"
        } else if (json.optString("error") == "invalid_email") {
            // Only an invalid_email error gets its own warning; any other rejection or any
            // exception keeps the server error ID.
            warningTextID = "owner_authorization_invalid_email"
        }
    } catch (_: Exception) {
        // Failures keep the server error warning.
    }

    WarningWindowManager.open(warningTextID)
}
