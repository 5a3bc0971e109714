/*
 * Posts the given address as the "mac" field to the device registration endpoint and opens one
 * warning window whose text ID reflects the outcome.
 */
package com.example.autonica.ui.elements

import com.example.autonica.server.ServerResourceManager
import com.example.autonica.ui.WarningWindowManager
import org.json.JSONObject

suspend fun registerDevice(currentAddress: String) {
    // Stays the error ID unless the response is 2xx with ok true and status created or exists; any
    // exception or other status falls back to it.
    var warningTextID = "device_registration_error"

    try {
        val url = ServerResourceManager.apiUrl("device_register.php")
        val payload = JSONObject().put("mac", currentAddress).toString()
        val response = ServerResourceManager.postJson(url, payload)
        val json = JSONObject(response.body)

        if (response.statusCode in 200..299 && json.optBoolean("ok", false)) {
            warningTextID = when(json.optString("status")) {
                "created" -> "device_registration_created"
                "exists" -> "device_registration_exists"
                else -> "device_registration_error"
            }
        }
    } catch (_: Exception) {}

    // Runs after both success and failure, so each call opens exactly one warning.
    WarningWindowManager.open(warningTextID)
}
