/*
 * Bundles the text, font, relative size, color, alignment and wrapping used to draw a control's
 * label.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign

internal data class ControlTextStyle(
    val text: String,
    val fontFamily: FontFamily,
    val sizePercent: Float,
    val color: Color,
    val textAlign: TextAlign,
    val softWrap: Boolean
)
