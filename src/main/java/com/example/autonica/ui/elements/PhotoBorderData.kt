package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * Instances with equal width and color compare equal.
 */
internal data class PhotoBorderData(
    val width: Float,
    val color: Color
)
