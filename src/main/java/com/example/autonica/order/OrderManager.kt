/*
 * Holds the selected order number as an observable string, where an empty string means no order is
 * selected; the input is sanitized before it is stored, and the value is used to build per-order
 * folder paths.
 */
package com.example.autonica.order

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global runtime Order state.
 */
object OrderManager {
    private val _currentOrder = MutableStateFlow("")
    val currentOrder: StateFlow<String> = _currentOrder.asStateFlow()

    fun select(orderNumber: String) {
        _currentOrder.value = sanitize(orderNumber)
    }

    fun clear() {
        _currentOrder.value = ""
    }

    fun get(): String? = _currentOrder.value.ifEmpty { null }

    fun hasOrder(): Boolean = _currentOrder.value.isNotEmpty()

    /** Joins [baseFolder] and the current order with '/' without creating directories. */
    fun appendToFolder(baseFolder: String): String {
        val base = baseFolder.trim().trim('/')
        val order = get() ?: return base
        return if (base.isEmpty()) order else "$base/$order"
    }

    /**
     * Example: " a b/c. " becomes "a_b_c". An input made only of dots, spaces or underscores
     * becomes empty, so hasOrder then returns false.
     */
    private fun sanitize(source: String): String =
        source.trim()
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .replace(Regex("""\s+"""), "_")
            .trim('.', ' ', '_')
}
