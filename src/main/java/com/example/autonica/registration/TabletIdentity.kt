/*
 * Turns the device's Settings.Secure ANDROID_ID into raw bytes once initialize has stored an
 * application context. The value is trimmed and accepted only if it is exactly 16 hex characters,
 * which decode to 8 bytes. A missing context, a missing value, or any other format gives null.
 */
package com.example.autonica.registration

import android.content.Context
import android.provider.Settings

object TabletIdentity {

    private const val ANDROID_ID_HEX_LENGTH = 16

    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun getRawBytes(): ByteArray? {
        val context = applicationContext ?: return null
        val androidId = Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?: return null

        if (androidId.length != ANDROID_ID_HEX_LENGTH) {
            return null
        }

        if (!androidId.all { character ->
                character in '0'..'9' ||
                    character in 'A'..'F' ||
                    character in 'a'..'f'
            }
        ) {
            return null
        }

        return ByteArray(androidId.length / 2) { index ->
            androidId.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
