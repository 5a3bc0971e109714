/*
 * Holds a stroke width and color for a timer's border.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class TimerBorder(val width: Float, val color: Color)
