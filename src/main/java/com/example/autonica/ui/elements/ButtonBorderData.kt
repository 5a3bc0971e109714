package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * Private, so usable only within this file; width is a plain Float.
 */
private data class ButtonBorderData(
    val width: Float,
    val color: Color
)
