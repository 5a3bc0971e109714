package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * As a data class, borders with equal width and color compare equal.
 */
internal data class VideoBorder(
    val width: Dp,
    val color: Color
)
