/*
 * Holds the most recent decoded regulator packet as a StateFlow, together with a string attribute
 * map supplied through configure. receive turns each raw frame of six or more bytes into a
 * RegulatorComPacket for collectors. configuredText and fieldSpacingPercent read the map set by
 * the last configure call, and see an empty map until configure runs.
 */
package com.example.autonica.ui.elements

import com.example.autonica.language.LanguageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object RegulatorComState {
    private val _packet = MutableStateFlow<RegulatorComPacket?>(null)
    val packet: StateFlow<RegulatorComPacket?> = _packet.asStateFlow()

    private var attributes: Map<String, String> = emptyMap()

    fun configure(values: Map<String, String>) {
        attributes = values
    }

    fun receive(raw: ByteArray) {
        // Frames shorter than six bytes are dropped silently, and packet keeps its previous value.
        // Byte 0 is never read.
        if (raw.size < 6) return
        // Byte 2 carries two fields: the low five bits and the high three bits.
        val stateByte = raw[2].toInt()
        // The high field keeps its bit position and is not shifted, so it is 0, 32, 64 and so on
        // up to 224. The last value is clamped, so a byte of 0xC8 (200) becomes 100.
        _packet.value = RegulatorComPacket(
            raw[1].toInt() and 0xFF,
            stateByte and 0x1F,
            raw[3].toInt() and 0xFF,
            stateByte and 0xE0,
            raw[4].toInt() and 0x07,
            (raw[5].toInt() and 0xFF).coerceIn(0, 100)
        )
    }

    fun configuredText(key: String): String? =
        attributes[key]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(LanguageManager::resolve)
            ?.takeIf { it.isNotEmpty() }

    /**
     * A value of " 12.5% " gives 12.5 and "-3" gives 0. A missing or unparseable value also gives
     * 0.
     */
    fun fieldSpacingPercent(): Float =
        attributes["fieldSpacing"]
            ?.trim()
            ?.removeSuffix("%")
            ?.toFloatOrNull()
            ?.coerceAtLeast(0f)
            ?: 0f
}
