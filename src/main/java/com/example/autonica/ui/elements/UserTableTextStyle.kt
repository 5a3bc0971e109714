/*
 * Holds the font, size, color, alignment and wrapping for one kind of table text. sizePercent
 * becomes a font size relative to row height.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign

internal data class UserTableTextStyle(
    val fontFamily: FontFamily,
    val sizePercent: Float,
    val color: Color,
    val textAlign: TextAlign,
    val contentAlignment: Alignment,
    val softWrap: Boolean
)
