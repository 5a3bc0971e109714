/*
 * Keeps, for each trimmed device key, a set of trimmed and uppercased MAC addresses in private
 * shared preferences, stored under the key plus a suffix. When no set exists, reads fall back to a
 * single string stored under the bare key. Until initialize supplies a context, writes do nothing
 * and reads return nothing.
 */
package com.example.autonica.bluetooth

import android.content.Context

object BluetoothDeviceRegistry {
    private const val PREFS_NAME = "autonica_bluetooth_devices"
    private const val SET_SUFFIX = ".selected_macs"

    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun saveMac(deviceKey: String, address: String) {
        replaceMac(deviceKey, address)
    }

    /**
     * Overwrites the whole set with this one address and removes the bare-key string, so getMacs
     * afterwards returns exactly that address. A blank key or address is ignored.
     */
    fun replaceMac(deviceKey: String, address: String) {
        val context = applicationContext ?: return
        val key = deviceKey.trim()
        val normalizedMac = normalizeAddress(address)
        if (key.isEmpty() || normalizedMac == null) return

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(key + SET_SUFFIX, setOf(normalizedMac))
            .remove(key)
            .apply()
    }

    fun getMac(deviceKey: String): String? = getMacs(deviceKey).firstOrNull()

    /**
     * The set wins whenever it exists, even if it is empty, and its entries are normalized: "
     * aa:bb " becomes "AA:BB". Only a missing set falls back to the bare-key string.
     */
    fun getMacs(deviceKey: String): Set<String> {
        val context = applicationContext ?: return emptySet()
        val key = deviceKey.trim()
        if (key.isEmpty()) return emptySet()

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getStringSet(key + SET_SUFFIX, null)
            ?.mapNotNull(::normalizeAddress)
            ?.toSet()
            ?.let { return it }

        return prefs.getString(key, null)
            ?.let(::normalizeAddress)
            ?.let(::setOf)
            ?: emptySet()
    }

    fun setMacSelected(deviceKey: String, address: String, selected: Boolean) {
        val context = applicationContext ?: return
        val key = deviceKey.trim()
        val normalizedMac = normalizeAddress(address)
        if (key.isEmpty() || normalizedMac == null) return

        // Reading through getMacs folds any bare-key string into the new set, and the write below
        // then deletes the bare key.
        val nextMacs = getMacs(key).toMutableSet()
        if (selected) {
            nextMacs.add(normalizedMac)
        } else {
            nextMacs.remove(normalizedMac)
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(key + SET_SUFFIX, nextMacs)
            .remove(key)
            .apply()
    }

    /**
     * Removes both stored forms for the key, and unlike the setters it does not reject a blank
     * key.
     */
    fun clearMac(deviceKey: String) {
        val context = applicationContext ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(deviceKey.trim())
            .remove(deviceKey.trim() + SET_SUFFIX)
            .apply()
    }

    private fun normalizeAddress(address: String): String? = address.trim().uppercase().takeIf { it.isNotEmpty() }
}
