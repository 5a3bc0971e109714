/*
 * Holds a camera element's border width and color, compared by value.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class CameraBorderData(val width: Float, val color: Color)
