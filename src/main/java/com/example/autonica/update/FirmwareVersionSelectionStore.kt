/*
 * Keeps one observable selected firmware version per device type for the whole process, keyed by
 * the trimmed, upper-cased type so "rc_cu " and "RC_CU" share one slot. Callers observe through
 * state, write through select, and ensureDefault keeps the choice valid against a fresh list of
 * version files.
 */
package com.example.autonica.update

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object FirmwareVersionSelectionStore {
    private val selectedVersions = ConcurrentHashMap<String, MutableStateFlow<String?>>()

    fun state(deviceType: String): StateFlow<String?> {
        return selectedVersions
            .getOrPut(normalizeDeviceType(deviceType)) { MutableStateFlow(null) }
    }

    fun select(deviceType: String, version: String) {
        selectedVersions
            .getOrPut(normalizeDeviceType(deviceType)) { MutableStateFlow(null) }
            .value = version.trim()
    }

    /**
     * Unlike state, this creates no entry, so it returns null for a type never seen.
     */
    fun selectedVersion(deviceType: String): String? {
        return selectedVersions[normalizeDeviceType(deviceType)]?.value
    }

    fun ensureDefault(deviceType: String, versions: List<FirmwareVersionFile>) {
        val stateFlow = selectedVersions.getOrPut(normalizeDeviceType(deviceType)) {
            MutableStateFlow(null)
        }
        val current = stateFlow.value
        // Keeps the current choice only if it still appears in the list; otherwise it falls back
        // to the first entry, or to null for an empty list.
        if (current != null && versions.any { it.version == current }) {
            return
        }
        stateFlow.value = versions.firstOrNull()?.version
    }

    fun clear(deviceType: String) {
        selectedVersions[normalizeDeviceType(deviceType)]?.value = null
    }

    private fun normalizeDeviceType(deviceType: String): String {
        return deviceType.trim().uppercase(Locale.ROOT)
    }
}
