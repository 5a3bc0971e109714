/*
 * Immutable value grouping a timer text's size percentage, color, and horizontal and vertical
 * strings.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class TimerTextData(
    val sizePercent: Float,
    val color: Color,
    val horizontal: String,
    val vertical: String,
)
