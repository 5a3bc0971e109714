/*
 * Persists the firmware version for each device type in private SharedPreferences and mirrors it
 * in one StateFlow per type. initialize must run first, because every public method throws
 * IllegalStateException until then. Device types are turned into keys by trimming, lowercasing and
 * replacing other characters with "_", so types that differ only in case or punctuation share one
 * stored value and one flow. Writes use apply, so the flow changes at once while the disk write
 * finishes in the background.
 */
package com.example.autonica.update

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UpdateStateStore {
    private const val PREFS_NAME = "autonica_update_state"

    private lateinit var applicationContext: Context

    private val versionStates = ConcurrentHashMap<String, MutableStateFlow<String?>>()

    /**
     * Keeps only the application context, so an Activity that is passed in is not retained.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    private fun checkInitialized() {
        if (!::applicationContext.isInitialized) {
            throw IllegalStateException("UpdateStateStore is not initialized")
        }
    }

    fun setVersion(deviceType: String, version: String) {
        checkInitialized()
        val normalizedVersion = version.trim()
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(versionKey(deviceType), normalizedVersion)
            .apply()
        // A blank version is stored as "" but published as null.
        versionState(deviceType).value = normalizedVersion.ifEmpty { null }
    }

    /**
     * Reads preferences and not the flow, so for a blank stored version it returns "" while state
     * shows null.
     */
    fun getVersion(deviceType: String): String? {
        checkInitialized()
        return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(versionKey(deviceType), null)
    }

    fun state(deviceType: String): StateFlow<String?> {
        checkInitialized()
        return versionState(deviceType)
    }

    fun clearVersion(deviceType: String) {
        checkInitialized()
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(versionKey(deviceType))
            .apply()
        versionState(deviceType).value = null
    }

    /**
     * For example, " Autonica X1 " becomes "version_autonica_x1".
     */
    private fun versionKey(deviceType: String): String {
        val normalizedDeviceType = deviceType
            .trim()
            .lowercase()
            .replace(Regex("[^a-z0-9._-]"), "_")
        return "version_$normalizedDeviceType"
    }

    private fun versionState(deviceType: String): MutableStateFlow<String?> {
        val key = versionKey(deviceType)
        // One flow per key, seeded from preferences on first use, so every collector for a device
        // type sees later updates. A stored blank version is seeded as null, as setVersion
        // publishes it.
        return versionStates.getOrPut(key) {
            MutableStateFlow(
                applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(key, null)
                    ?.ifEmpty { null }
            )
        }
    }
}
