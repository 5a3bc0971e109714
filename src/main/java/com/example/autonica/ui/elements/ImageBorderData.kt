package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * Border width and colour; private, so usable only within this file.
 */
private data class ImageBorderData(
    val width: Float,
    val color: Color
)
