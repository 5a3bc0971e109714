/*
 * Keeps one shared email verification flow as an immutable snapshot published through a StateFlow.
 * A code request is begun, then completed or failed. Verification may start only after a completed
 * request, and it ends with a stored token or a failure. Each step replaces the whole snapshot.
 */
package com.example.autonica.registration

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DeviceRegistrationEmailVerification {
    private val _state = MutableStateFlow(DeviceRegistrationEmailVerificationState())
    val state: StateFlow<DeviceRegistrationEmailVerificationState> = _state.asStateFlow()

    /**
     * Starts afresh, dropping any earlier verified result or running verification.
     */
    fun beginCodeRequest(uid: String?, email: String) {
        _state.value = DeviceRegistrationEmailVerificationState(
            requestedUid = uid,
            requestedEmail = email,
            requestInProgress = true
        )
    }

    fun completeCodeRequest(uid: String?, email: String): Boolean {
        val current = _state.value
        // A completion for another uid or email, or with no request pending, changes nothing and
        // returns false.
        if (!current.requestInProgress || current.requestedUid != uid || current.requestedEmail != email) {
            return false
        }
        _state.value = DeviceRegistrationEmailVerificationState(
            requestedUid = uid,
            requestedEmail = email
        )
        return true
    }

    fun failCodeRequest(email: String) {
        val current = _state.value
        // Only the email is compared here, not the uid.
        if (current.requestInProgress && current.requestedEmail == email) {
            reset()
        }
    }

    fun beginVerification(): Boolean {
        val current = _state.value
        if (current.requestedEmail == null) return false
        // Calling twice returns true then false, since the second call sees verificationInProgress
        // set.
        if (current.requestInProgress || current.verificationInProgress || current.verified != null) {
            return false
        }
        _state.value = current.copy(verificationInProgress = true)
        return true
    }

    fun verificationFailed(verificationCanContinue: Boolean) {
        val current = _state.value
        // True keeps the request so verification can begin again; false clears everything.
        _state.value = if (verificationCanContinue) {
            current.copy(verificationInProgress = false)
        } else {
            DeviceRegistrationEmailVerificationState()
        }
    }

    fun completeVerification(uid: String, email: String, verificationToken: String): Boolean {
        val current = _state.value
        // A request begun with a null uid never matches, as uid here is non-null.
        if (!current.verificationInProgress || current.requestedUid != uid || current.requestedEmail != email) {
            return false
        }
        _state.value = DeviceRegistrationEmailVerificationState(
            requestedUid = uid,
            requestedEmail = email,
            verified = VerifiedRegistrationEmail(uid, email, verificationToken)
        )
        return true
    }

    fun resetIfEmailChanged(email: String): Boolean {
        val current = _state.value
        // The verified email wins over the requested one; with neither known, nothing resets.
        val knownEmail = current.verified?.email ?: current.requestedEmail
        if (knownEmail != null && knownEmail != email) {
            reset()
            return true
        }
        return false
    }

    fun reset() {
        _state.value = DeviceRegistrationEmailVerificationState()
    }
}
