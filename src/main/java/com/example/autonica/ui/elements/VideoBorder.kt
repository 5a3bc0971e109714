/*
 * Pairs a border width with a color, where width is a plain Float with no unit.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

data class VideoBorder(
    val width: Float,
    val color: Color
)
