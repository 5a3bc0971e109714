/*
 * Groups a border width and a Color into one value that compares by content.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class SliderBorder(
    val width: Float,
    val color: Color
)
