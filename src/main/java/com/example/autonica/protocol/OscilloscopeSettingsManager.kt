/*
 * Holds eight line colors as hex strings, starting from built-in defaults, and exposes them as a
 * state flow and as Compose colors by index. configure rebuilds the whole list on each call from
 * attributes named color0 to color7.
 */
package com.example.autonica.protocol

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Хранит цвета линий осциллографа.
 */
object OscilloscopeSettingsManager {
    private val defaults = listOf(
        "#FFFF00",
        "#FF0000",
        "#00FF00",
        "#0000FF",
        "#00FFFF",
        "#FF00FF",
        "#FFFFFF",
        "#808080"
    )

    private val _colors = MutableStateFlow(defaults)
    val colors: StateFlow<List<String>> = _colors.asStateFlow()

    fun configure(attributes: Map<String, String>) {
        // Each call starts from the defaults, so an attribute absent now reverts to its default
        // instead of keeping an earlier value.
        val updatedColors = defaults.toMutableList()
        for (index in 0 until 8) {
            // Example: " #ff8800 " becomes "#FF8800", while "12345" fails validation and the
            // default stays.
            val value = attributes["color$index"]?.trim()
                ?.takeIf { it.isValidHexColor() }
                ?.uppercase()
            if (value != null) {
                updatedColors[index] = value
            }
        }
        _colors.value = updatedColors.toList()
    }

    /**
     * An index outside the list or an unparsable entry yields Transparent.
     */
    fun color(index: Int): Color =
        _colors.value.getOrNull(index)?.parseColor() ?: Color.Transparent

    private fun String.isValidHexColor(): Boolean {
        val hex = removePrefix("#")
        // Accepts six or eight hex digits, with or without a leading '#'.
        return (hex.length == 6 || hex.length == 8) && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    }

    private fun String.parseColor(): Color {
        val hex = removePrefix("#")
        return try {
            when (hex.length) {
                // Six digits get full alpha, so "#FF8800" becomes 0xFFFF8800.
                6 -> Color(hex.toLong(16) or 0xFF000000L)
                // Eight digits are read as ARGB with the alpha first.
                8 -> Color(hex.toLong(16))
                else -> Color.Transparent
            }
        } catch (_: Exception) {
            Color.Transparent
        }
    }
}
