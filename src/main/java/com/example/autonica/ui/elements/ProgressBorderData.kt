package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * The width is kept as a plain Float, not Dp.
 */
internal data class ProgressBorderData(
    val widthDp: Float,
    val color: Color
)
