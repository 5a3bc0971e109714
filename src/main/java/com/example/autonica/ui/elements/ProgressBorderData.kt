package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * File-private; the width is kept as a plain Float, not Dp.
 */
private data class ProgressBorderData(
    val widthDp: Float,
    val color: Color
)
