/*
 * Reports the outcome of a dealer registration: a status with dealer data, or an error with an
 * optional HTTP status code.
 */
package com.example.autonica.registration

sealed interface DealerRegistrationResult {
    data class Success(
        val status: String,
        val dealer: DealerPublicData
    ) : DealerRegistrationResult

    data class Failure(
        val error: String,
        val statusCode: Int? = null
    ) : DealerRegistrationResult
}
