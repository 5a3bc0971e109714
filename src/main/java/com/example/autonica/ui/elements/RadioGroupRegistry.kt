package com.example.autonica.ui.elements

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Registry of radio groups.
 *
 * Stores the currently selected button key per group as observable state;
 * null means nothing is selected.
 */
internal object RadioGroupRegistry {
    private val groups = mutableMapOf<String, MutableStateFlow<String?>>()

    /**
     * Creates the flow on first use, so selectors and observers of a group share one instance.
     */
    fun state(group: String): MutableStateFlow<String?> =
        groups.getOrPut(group) { MutableStateFlow(null) }

    fun select(group: String, buttonKey: String) {
        // Empty group names are ignored here and create no flow.
        if (group.isEmpty()) return
        state(group).value = buttonKey
    }

    fun clear(group: String) {
        if (group.isEmpty()) return
        state(group).value = null
    }
}
