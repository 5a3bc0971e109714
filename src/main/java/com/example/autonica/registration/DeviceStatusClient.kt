/*
 * Validates a device UID, posts it to the status endpoint and turns the JSON reply into a typed
 * DeviceStatusResult. Other calls register a dealer, create a device, or change its MAC. Every
 * request goes through ServerResourceManager.postJson, and network errors, HTTP errors and
 * malformed replies come back as result variants. create and updateMac share mutate, and differ
 * only in endpoint, payload and which status strings count as success. Status replies are checked
 * strictly: missing fields, a mismatched UID, or a MAC that contradicts device_found all yield
 * InvalidResponse.
 */
package com.example.autonica.registration

import com.example.autonica.server.ServerResourceManager
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object DeviceStatusClient {
    /**
     * Exactly 48 uppercase hex characters. Lowercase input fails, so request rejects a lowercase
     * UID before any network call.
     */
    private val UID_PATTERN = Regex("^[0-9A-F]{48}$")
    /**
     * Six uppercase hex pairs joined by colons, such as "0A:1B:2C:3D:4E:5F". Dashes or lowercase
     * letters do not match.
     */
    private val MAC_PATTERN = Regex("^[0-9A-F]{2}(?::[0-9A-F]{2}){5}$")
    /**
     * These three URLs are resolved once, when the object is first initialised.
     */
    private val DEVICE_STATUS_ENDPOINT = ServerResourceManager.apiUrl("device_status.php")
    private val DEVICE_CREATE_ENDPOINT = ServerResourceManager.apiUrl("device_create.php")
    private val DEVICE_MAC_UPDATE_ENDPOINT = ServerResourceManager.apiUrl("device_mac_update.php")

    suspend fun request(uid: String, localOwnerEmail: String?): DeviceStatusResult {
        if (!UID_PATTERN.matches(uid)) {
            return DeviceStatusResult.InvalidResponse("invalid UID before request")
        }
        val response = try {
            ServerResourceManager.postJson(
                endpoint = DEVICE_STATUS_ENDPOINT,
                jsonBody = JSONObject().put("uid", uid).toString()
            )
        } catch (exception: Exception) {
            // A null message falls back to the exception's class name, so the error text is never
            // null.
            return DeviceStatusResult.NetworkError(exception.message ?: exception.javaClass.simpleName)
        }
        // A non-2xx reply returns HttpError without the body being read or parsed.
        if (response.statusCode !in 200..299) return DeviceStatusResult.HttpError(response.statusCode)
        return try {
            parseResponse(response.body, uid, localOwnerEmail)
        } catch (exception: JSONException) {
            DeviceStatusResult.InvalidResponse(exception.message ?: "invalid JSON")
        }
    }

    suspend fun registerDealer(
        uid: String,
        verificationToken: String,
        company: String,
        contactName: String,
        phone: String,
        contactInfo: String?
    ): DealerRegistrationResult {
        return try {
            // Unlike the other endpoints, this URL is resolved again on every call.
            val endpoint = ServerResourceManager.apiUrl("dealer_register.php")
            val payload = JSONObject()
                .put("uid", uid)
                .put("verification_token", verificationToken)
                .put("company", company)
                .put("contact_name", contactName)
                .put("phone", phone)
                .put("contact_info", contactInfo)
                .toString()
            // Any exception from the post, the JSON parse or the later reads lands in the catch at
            // the end. That catch turns it into a Failure without a status code.
            val response = ServerResourceManager.postJson(endpoint, payload)
            // The body is parsed before the status check so that an error body can supply its
            // "error" code. A non-JSON body throws instead, and becomes a Failure carrying the
            // parse message.
            val json = JSONObject(response.body)
            // Both conditions must hold for success: a 2xx status and "ok" set to true. A 200
            // reply with ok false still becomes a Failure with the server's error code.
            if (response.statusCode !in 200..299 || !json.optBoolean("ok", false)) {
                return DealerRegistrationResult.Failure(
                    error = json.optString("error", "server_error"),
                    statusCode = response.statusCode
                )
            }
            // company, contact_name and email are required, while phone and contact_info may be
            // absent. A blank value counts as missing because nullableString returns null for it.
            val dealerJson = json.optJSONObject("dealer")
                ?: return DealerRegistrationResult.Failure("invalid_response")
            val parsedCompany = dealerJson.nullableString("company")
                ?: return DealerRegistrationResult.Failure("invalid_response")
            val parsedContactName = dealerJson.nullableString("contact_name")
                ?: return DealerRegistrationResult.Failure("invalid_response")
            val parsedEmail = dealerJson.nullableString("email")
                ?: return DealerRegistrationResult.Failure("invalid_response")
            DealerRegistrationResult.Success(
                status = json.optString("status"),
                dealer = DealerPublicData(
                    company = parsedCompany,
                    contactName = parsedContactName,
                    phone = dealerJson.nullableString("phone"),
                    email = parsedEmail,
                    contactInfo = dealerJson.nullableString("contact_info")
                )
            )
        } catch (exception: Exception) {
            DealerRegistrationResult.Failure(exception.message ?: "network_error")
        }
    }

    suspend fun create(uid: String, mac: String): DeviceMutationResult {
        return mutate(
            endpoint = DEVICE_CREATE_ENDPOINT,
            payload = JSONObject().put("uid", uid).put("mac", mac),
            expectedStatuses = mapOf("created" to DeviceMutationStatus.CREATED)
        )
    }

    suspend fun updateMac(uid: String, newMac: String): DeviceMutationResult {
        return mutate(
            endpoint = DEVICE_MAC_UPDATE_ENDPOINT,
            payload = JSONObject().put("uid", uid).put("new_mac", newMac),
            expectedStatuses = mapOf(
                "updated" to DeviceMutationStatus.UPDATED,
                "unchanged" to DeviceMutationStatus.UNCHANGED
            )
        )
    }

    /**
     * Shared flow for create and updateMac: post the payload, parse the body, then branch on the
     * HTTP status. A 2xx reply is mapped through expectedStatuses; any other reply is mapped
     * through its "error" code.
     */
    private suspend fun mutate(
        endpoint: String,
        payload: JSONObject,
        expectedStatuses: Map<String, DeviceMutationStatus>
    ): DeviceMutationResult {
        val response = try {
            ServerResourceManager.postJson(endpoint, payload.toString())
        } catch (exception: Exception) {
            return DeviceMutationResult.NetworkError(exception.message ?: exception.javaClass.simpleName)
        }
        val json = try {
            JSONObject(response.body)
        } catch (exception: JSONException) {
            return DeviceMutationResult.InvalidResponse(exception.message ?: "invalid JSON")
        }
        if (response.statusCode in 200..299) {
            if (!json.optBoolean("success", false)) {
                return DeviceMutationResult.InvalidResponse("success is missing or false")
            }
            val status = json.optString("status")
            // "uid_exists" is checked before the map lookup, so either caller gets StateChanged
            // for it.
            if (status == "uid_exists") return DeviceMutationResult.StateChanged
            val mutationStatus = expectedStatuses[status] ?: return DeviceMutationResult.InvalidResponse("unexpected status")
            // The MAC is trimmed and uppercased before matching, so "0a:1b:2c:3d:4e:5f" is
            // accepted and returned uppercase. A missing "mac" becomes "" and fails the pattern.
            val mac = json.optString("mac").trim().uppercase(Locale.ROOT)
            if (!mac.matches(MAC_PATTERN)) return DeviceMutationResult.InvalidResponse("invalid MAC in response")
            return DeviceMutationResult.Success(mutationStatus, mac)
        }
        // Only the two known error codes get their own variants. Any other error, or a body with
        // no "error", becomes HttpError with the real status code.
        return when (json.optString("error")) {
            "mac_conflict" -> DeviceMutationResult.MacConflict
            "device_not_found" -> DeviceMutationResult.StateChanged
            else -> DeviceMutationResult.HttpError(response.statusCode)
        }
    }

    private fun parseResponse(
        body: String,
        requestedUid: String,
        localOwnerEmail: String?
    ): DeviceStatusResult {
        val json = JSONObject(body)
        if (!json.has("success") || !json.getBoolean("success")) {
            return DeviceStatusResult.InvalidResponse("success is missing or false")
        }
        if (!json.has("device_found")) {
            return DeviceStatusResult.InvalidResponse("device_found is missing")
        }
        // Only presence is checked here, so these keys may still hold JSON null. "uid" is not in
        // the list; if it is missing, getString throws and request reports InvalidResponse.
        if (
            !json.has("mac") ||
            !json.has("device_type") ||
            !json.has("dealer") ||
            !json.has("owner")
        ) {
            return DeviceStatusResult.InvalidResponse("required device fields are missing")
        }
        // The requested UID already matched the uppercase pattern, so normalising the returned one
        // lets " abc…" equal "ABC…".
        val returnedUid = json.getString("uid").trim().uppercase(Locale.ROOT)
        if (!returnedUid.matches(UID_PATTERN) || returnedUid != requestedUid) {
            return DeviceStatusResult.InvalidResponse("invalid or mismatched UID")
        }
        // getJSONObject throws if dealer or owner is null or not an object, and request turns that
        // into InvalidResponse.
        val dealer = json.getJSONObject("dealer")
        val owner = json.getJSONObject("owner")
        if (
            !dealer.has("assigned") ||
            !dealer.has("company") ||
            !dealer.has("contact_name") ||
            !dealer.has("phone") ||
            !dealer.has("email") ||
            !dealer.has("contact_info") ||
            !owner.has("assigned") ||
            !owner.has("email")
        ) {
            return DeviceStatusResult.InvalidResponse("required ownership fields are missing")
        }
        val dealerAssigned = dealer.getBoolean("assigned")
        val ownerAssigned = owner.getBoolean("assigned")
        // Dealer details are kept only when assigned is true; otherwise they are null even if the
        // server sent them.
        val dealerCompany = if (dealerAssigned) dealer.nullableString("company") else null
        val dealerContactName = if (dealerAssigned) dealer.nullableString("contact_name") else null
        val dealerPhone = if (dealerAssigned) dealer.nullableString("phone") else null
        val dealerEmail = if (dealerAssigned) dealer.nullableString("email") else null
        val dealerContactInfo = if (dealerAssigned) dealer.nullableString("contact_info") else null
        // The owner email is read whatever "assigned" says, so an unassigned owner may still carry
        // an email.
        val ownerEmail = owner.nullableString("email")
        if (dealerAssigned && (dealerCompany == null || dealerContactName == null || dealerEmail == null)) {
            return DeviceStatusResult.InvalidResponse("assigned dealer required data is missing")
        }
        // An assigned owner must come with a non-empty email.
        if (ownerAssigned && ownerEmail.isNullOrEmpty()) {
            return DeviceStatusResult.InvalidResponse("assigned owner email is missing")
        }
        val ownerEmailComparison = when {
            !ownerAssigned -> OwnerEmailComparison.ABSENT
            localOwnerEmail?.trim()?.takeIf(String::isNotEmpty)
                ?.equals(ownerEmail, ignoreCase = true) == true -> OwnerEmailComparison.MATCH
            else -> OwnerEmailComparison.MISMATCH
        }
        val deviceFound = json.getBoolean("device_found")
        // nullableString has already trimmed the value, so only uppercasing is added here before
        // the pattern check.
        val mac = json.nullableString("mac")?.uppercase(Locale.ROOT)
        // device_found and mac must agree. A found device needs a valid MAC, and a missing device
        // must have a null or blank MAC.
        if (deviceFound && (mac == null || !mac.matches(MAC_PATTERN))) {
            return DeviceStatusResult.InvalidResponse("found device MAC is missing or invalid")
        }
        if (!deviceFound && mac != null) {
            return DeviceStatusResult.InvalidResponse("missing device has a MAC")
        }
        return DeviceStatusResult.Success(
            DeviceStatus(
                uid = returnedUid,
                mac = mac,
                deviceFound = deviceFound,
                deviceType = json.nullableString("device_type"),
                dealerAssigned = dealerAssigned,
                dealerCompany = dealerCompany,
                dealerContactName = dealerContactName,
                dealerPhone = dealerPhone,
                dealerEmail = dealerEmail,
                dealerContactInfo = dealerContactInfo,
                ownerAssigned = ownerAssigned,
                ownerEmail = ownerEmail,
                ownerEmailComparison = ownerEmailComparison
            )
        )
    }

    /**
     * Returns null for an absent key, JSON null, or a string that is empty after trimming;
     * otherwise it returns the trimmed text.
     */
    private fun JSONObject.nullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return getString(name).trim().takeIf(String::isNotEmpty)
    }
}
