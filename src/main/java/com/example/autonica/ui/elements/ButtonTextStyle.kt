/*
 * Holds a button label's text, font, relative size, color, text alignment, content alignment and
 * wrapping, and is compared by value as a data class.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign

internal data class ButtonTextStyle(
    val text: String,
    val fontFamily: FontFamily,
    val sizePercent: Float,
    val color: Color,
    val textAlign: TextAlign,
    val contentAlignment: Alignment,
    val softWrap: Boolean
)
