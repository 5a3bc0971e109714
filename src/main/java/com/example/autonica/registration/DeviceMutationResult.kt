/*
 * Lists the outcomes of a device mutation identified by MAC: success with a status, two fixed
 * outcomes with no data, an HTTP status code, or a reason string for network and response faults.
 */
package com.example.autonica.registration

sealed interface DeviceMutationResult {
    data class Success(
        val status: DeviceMutationStatus,
        val mac: String
    ) : DeviceMutationResult

    data object MacConflict : DeviceMutationResult

    data object StateChanged : DeviceMutationResult

    data class HttpError(val statusCode: Int) : DeviceMutationResult

    data class NetworkError(val reason: String) : DeviceMutationResult

    data class InvalidResponse(val reason: String) : DeviceMutationResult
}
