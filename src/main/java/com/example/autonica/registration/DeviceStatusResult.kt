/*
 * Outcomes of a device status request: parsed status, HTTP error code, network failure, or
 * unusable response.
 */
package com.example.autonica.registration

sealed interface DeviceStatusResult {
    data class Success(val status: DeviceStatus) : DeviceStatusResult

    data class HttpError(val statusCode: Int) : DeviceStatusResult

    data class NetworkError(val reason: String) : DeviceStatusResult

    data class InvalidResponse(val reason: String) : DeviceStatusResult
}
