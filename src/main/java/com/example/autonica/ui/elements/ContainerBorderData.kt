/*
 * Holds a container border's stroke width and color as one value.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

internal data class ContainerBorderData(
    val width: Float,
    val color: Color
)
