package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * File-private; instances with equal width and color compare equal.
 */
private data class PhotoBorderData(
    val width: Float,
    val color: Color
)
