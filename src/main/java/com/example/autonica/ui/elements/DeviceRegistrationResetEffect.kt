/*
 * Cleans up a Compose effect by calling DeviceRegistrationEmailVerification.reset() on dispose,
 * but only when it was constructed for a device registration action.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.DisposableEffectResult
import com.example.autonica.registration.DeviceRegistrationEmailVerification

private class DeviceRegistrationResetEffect(
    private val isDeviceRegistrationAction: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        if (isDeviceRegistrationAction) {
            DeviceRegistrationEmailVerification.reset()
        }
    }
}
