package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * Border width and colour.
 */
internal data class ImageBorderData(
    val width: Float,
    val color: Color
)
