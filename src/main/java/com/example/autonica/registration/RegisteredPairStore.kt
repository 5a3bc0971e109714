/*
 * Persists one 24-byte UID in private shared preferences as a 48-character uppercase hex string
 * and reads it back. initialize must run first: without a context, reading returns null and
 * clearing does nothing, while saving throws. Reading decodes and checks the stored text, so
 * malformed or wrong-length values come back as null rather than failing.
 */
package com.example.autonica.registration

import android.content.Context

object RegisteredPairStore {

    private const val PREFS_NAME = "autonica_registered_pair"
    private const val UID_KEY = "registered_uid"

    private const val UID_SIZE = 24

    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun getRegisteredUid(): ByteArray? {
        val context = applicationContext ?: return null
        val storedUid = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(UID_KEY, null)
            ?: return null

        return decodeUid(storedUid)?.copyOf()
    }

    fun saveRegisteredUid(uid: ByteArray) {
        require(uid.size == UID_SIZE) {
            "Registered UID must contain exactly $UID_SIZE bytes"
        }

        val context = checkNotNull(applicationContext) {
            "RegisteredPairStore is not initialized"
        }
        val uidCopy = uid.copyOf()

        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(
                UID_KEY,
                uidCopy.joinToString(separator = "") { byte ->
                    "%02X".format(byte.toInt() and 0xFF)
                }
            )
            .apply()
    }

    fun clearRegisteredUid() {
        val context = applicationContext ?: return
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(UID_KEY)
            .apply()
    }

    private fun decodeUid(value: String): ByteArray? {
        // Only exactly 48 hex characters decode; anything else reads as no UID.
        if (value.length != UID_SIZE * 2) {
            return null
        }

        if (!value.all { character -> character in '0'..'9' || character in 'A'..'F' || character in 'a'..'f' }) {
            return null
        }

        // Each pair of characters becomes one byte, and values above 7F wrap to negative bytes.
        return ByteArray(UID_SIZE) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
