/*
 * Pairs a border width and color; a cancelled press restores this width.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class ControlBorderData(
    val width: Float,
    val color: Color
)
