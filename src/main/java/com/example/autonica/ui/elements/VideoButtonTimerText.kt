/*
 * Bundles a size percentage, a color and horizontal and vertical strings into one immutable value.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

data class VideoButtonTimerText (val sizePercent: Float, val color: Color, val horizontal: String, val vertical: String)
