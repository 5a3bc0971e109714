/*
 * Holds a camera video element's border width and color, compared by value.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class CameraVideoBorderData(val width: Float, val color: Color)
