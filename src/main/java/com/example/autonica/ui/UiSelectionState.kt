/*
 * Keeps one nullable selected value per named group. Each group is a StateFlow created on first
 * use by any call and then reused, so observers and writers share it. select, toggle and
 * ensureDefault ignore blank input, while snapshot and restore copy chosen groups out and back.
 */
package com.example.autonica.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UiSelectionState {
    private val groups = linkedMapOf<String, MutableStateFlow<String?>>()

    fun state(group: String): StateFlow<String?> {
        return mutableState(group)
    }

    fun select(group: String, value: String) {
        val selectionValue = value.takeIf { it.isNotBlank() } ?: return
        if (group.isBlank()) return
        mutableState(group).value = selectionValue
    }

    fun toggle(group: String, firstValue: String, secondValue: String) {
        if (group.isBlank() || firstValue.isBlank() || secondValue.isBlank()) return
        val state = mutableState(group)
        // Current equal to secondValue gives firstValue; null or any other value gives
        // secondValue.
        state.value = if (state.value == secondValue) firstValue else secondValue
    }

    fun ensureDefault(group: String, value: String): Boolean {
        if (group.isBlank() || value.isBlank()) return false
        val state = mutableState(group)
        // Only fills an unset group, so a user's choice is never overwritten; true means the
        // default was applied.
        if (state.value != null) return false
        state.value = value
        return true
    }

    fun snapshot(groupNames: Collection<String>): Map<String, String?> {
        // Names are trimmed and deduplicated, so [" tab", "tab "] gives one key "tab". Reading
        // creates missing groups.
        return groupNames.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .associateWith { mutableState(it).value }
    }

    fun restore(snapshot: Map<String, String?>) {
        // Unlike select, this writes nulls and does not trim or check group names.
        snapshot.forEach { (group, value) ->
            mutableState(group).value = value
        }
    }

    private fun mutableState(group: String): MutableStateFlow<String?> {
        return groups.getOrPut(group) { MutableStateFlow(null) }
    }
}
