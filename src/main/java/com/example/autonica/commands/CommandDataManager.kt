/*
 * Keeps an observable map from command byte to its latest CommandData, replacing an entry on each
 * update and emptying the map on clear.
 */
package com.example.autonica.commands

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CommandDataManager {
    private val _data = MutableStateFlow<Map<Int, CommandData>>(emptyMap())
    val data: StateFlow<Map<Int, CommandData>> = _data.asStateFlow()

    fun update(command: Int, value: Float, attribute: Int) {
        // Only the low 8 bits are kept, so commands 0x1FF and 0xFF share key 255, and the
        // attribute is masked the same way.
        val key = command and 0xFF
        val attr = attribute and 0xFF

        // update retries its compare-and-set, so concurrent writers do not lose entries, and each
        // change publishes a new map.
        _data.update { currentData ->
            currentData + (key to CommandData(
                value = value,
                attribute = attr
            ))
        }
    }

    fun clear() {
        _data.value = emptyMap()
    }
}
