/*
 * Holds a border width as a Float together with its Compose colour.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class IndicatorBorderData(
    val width: Float,
    val color: Color
)
