/*
 * Holds the chosen update file and Bluetooth name in memory as read-only StateFlows. Every select
 * call replaces both values, so passing null for one of them clears it.
 */
package com.example.autonica.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateTargetStore {
    private val _updateFile = MutableStateFlow<String?>(null)
    val updateFile: StateFlow<String?> = _updateFile.asStateFlow()

    private val _bluetoothName = MutableStateFlow<String?>(null)
    val bluetoothName: StateFlow<String?> = _bluetoothName.asStateFlow()

    fun select(updateFile: String?, bluetoothName: String?) {
        // Trims the value, and turns a null or blank one into null.
        _updateFile.value = updateFile?.trim()?.takeIf { it.isNotEmpty() }
        _bluetoothName.value = bluetoothName?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun getUpdateFile(): String? = _updateFile.value

    fun getBluetoothName(): String? = _bluetoothName.value
}
