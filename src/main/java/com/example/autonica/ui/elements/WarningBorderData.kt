/*
 * Pairs a border width with a color as one immutable value that is compared by its contents.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

data class WarningBorderData (val width: Float, val color: Color)
