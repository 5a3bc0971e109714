package com.example.autonica.ui.elements

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Observable enabled flags for the oscilloscope display, keyed by name.
 *
 * Names without an entry, and the empty name, count as enabled.
 */
object OscilloscopeDisplayState {
    /**
     * Snapshot state map, so composables reading isEnabled recompose when a flag changes.
     */
    private val enabledByName = mutableStateMapOf<String, Boolean>()

    fun isEnabled(name: String): Boolean {
        if (name.isEmpty()) return true
        return enabledByName[name] ?: true
    }

    fun set(name: String, enabled: Boolean) {
        // Empty names are ignored and therefore always read as enabled.
        if (name.isEmpty()) return
        enabledByName[name] = enabled
    }

    fun clear() {
        // Afterwards every name reads as enabled again.
        enabledByName.clear()
    }
}
