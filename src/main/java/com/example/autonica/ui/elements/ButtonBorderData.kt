package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * Width is a plain Float.
 */
internal data class ButtonBorderData(
    val width: Float,
    val color: Color
)
