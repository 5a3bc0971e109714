/*
 * Keeps one save handler per table name, so a table's save can be triggered by name. Registering
 * again replaces the earlier handler, and blank names are ignored.
 */
package com.example.autonica.ui.elements

import kotlin.text.isBlank

object UserTableInteractionManager {
    private val lock = Any()
    private val saveHandlers = mutableMapOf<String, () -> Unit>()

    fun register(tableName: String, handler: () -> Unit) {
        if (tableName.isBlank()) return
        synchronized(lock) {
            saveHandlers[tableName] = handler
        }
    }

    /**
     * Removes the entry only when the very same handler instance is still registered.
     */
    fun unregister(tableName: String, handler: () -> Unit) {
        synchronized(lock) {
            if (saveHandlers[tableName] === handler) {
                saveHandlers.remove(tableName)
            }
        }
    }

    fun requestSave(tableName: String): Boolean {
        // The handler runs after the lock is released. Returns false when none is registered.
        val handler = synchronized(lock) { saveHandlers[tableName] }
        return handler?.let {
            it.invoke()
            true
        } ?: false
    }
}
