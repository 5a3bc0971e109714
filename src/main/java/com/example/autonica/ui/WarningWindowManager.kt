/*
 * Tracks the one open warning window and which names are enabled, in Compose state, so readers
 * recompose on change. Names are trimmed before use. Opening a disabled name does nothing, and
 * disabling the open one closes it.
 */
package com.example.autonica.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object WarningWindowManager {
    var currentWindow by mutableStateOf<String?>(null)
        private set

    private val enabledStates = mutableStateMapOf<String, Boolean>()

    fun register(name: String, enabled: Boolean) {
        val key = name.normalize().takeIf { it.isNotEmpty() } ?: return
        // Only the first registration sets the flag; later calls keep it, and setEnabled changes
        // it.
        if (!enabledStates.containsKey(key)) {
            enabledStates[key] = enabled
        }
    }

    fun setEnabled(name: String, enabled: Boolean) {
        val key = name.normalize().takeIf { it.isNotEmpty() } ?: return
        enabledStates[key] = enabled
        if (!enabled && currentWindow == key) {
            currentWindow = null
        }
    }

    fun isEnabled(name: String): Boolean {
        val key = name.normalize().takeIf { it.isNotEmpty() } ?: return false
        // Unknown names count as enabled, so open works without register.
        return enabledStates[key] ?: true
    }

    fun open(name: String) {
        val key = name.normalize().takeIf { it.isNotEmpty() } ?: return
        if (!isEnabled(key)) return
        // Opening replaces any window already open, since only one name is held.
        currentWindow = key
    }

    fun close() {
        currentWindow = null
    }

    fun close(name: String) {
        val key = name.normalize()
        if (currentWindow == key) {
            currentWindow = null
        }
    }

    fun isOpen(name: String): Boolean {
        // A blank name trims to empty, which open never stores, so this is false for it.
        return currentWindow == name.normalize()
    }

    private fun String.normalize(): String {
        return trim()
    }
}
