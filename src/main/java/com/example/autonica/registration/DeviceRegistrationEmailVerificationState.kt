/*
 * Immutable snapshot of the verification flow; the all-default instance is the idle state that
 * reset restores.
 */
package com.example.autonica.registration

data class DeviceRegistrationEmailVerificationState(
    val requestedUid: String? = null,
    val requestedEmail: String? = null,
    val requestInProgress: Boolean = false,
    val verificationInProgress: Boolean = false,
    val verified: VerifiedRegistrationEmail? = null
)
