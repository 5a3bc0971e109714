/*
 * Keeps a process-wide registry of named text inputs, each pairing an owner with flows for its
 * value and active flag. An owner registers with attach, pushes edits through update and removes
 * itself with detach. Update and detach act only when the caller is the very same owner instance,
 * so a replaced owner cannot overwrite or remove a newer registration under the same name. The
 * public get, set and setActive calls trim the name and ignore blank ones. The revision counter
 * increases on attach and on each changed value, so collectors can react to any change.
 */
package com.example.autonica.ui.elements

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime-only map of named text input values.
 */
object TextInputValues {
    private val entries = ConcurrentHashMap<String, Entry>()

    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    private data class Entry(
        val owner: Any,
        val value: MutableStateFlow<String>,
        val active: MutableStateFlow<Boolean>
    )

    fun get(name: String): String? {
        val key = name.trim()
        if (key.isEmpty()) return null
        return entries[key]?.value?.value
    }

    fun set(name: String, value: String) {
        val key = name.trim()
        if (key.isEmpty()) return
        val entry = entries[key] ?: return
        // Writing the same value again is skipped, so revision does not increase.
        if (entry.value.value != value) {
            entry.value.value = value
            _revision.value = _revision.value + 1
        }
    }

    fun setActive(name: String, active: Boolean) {
        val key = name.trim()
        if (key.isEmpty()) return
        entries[key]?.active?.value = active
    }

    internal fun attach(
        name: String,
        owner: Any,
        value: MutableStateFlow<String>,
        active: MutableStateFlow<Boolean>
    ) {
        if (name.isEmpty()) return
        entries[name] = Entry(owner, value, active)
        _revision.value = _revision.value + 1
    }

    internal fun update(name: String, owner: Any, value: String) {
        if (name.isEmpty()) return
        entries.computeIfPresent(name) { _, current ->
            if (current.owner === owner) {
                current.value.value = value
                _revision.value = _revision.value + 1
            }
            current
        }
    }

    internal fun detach(name: String, owner: Any) {
        if (name.isEmpty()) return
        entries.computeIfPresent(name) { _, current ->
            if (current.owner === owner) null else current
        }
    }
}
