/*
 * Static composition locals pass element and parent sizes down the tree, reading 0.dp where none
 * is provided; the helper clamps a requested size to the space available.
 */
package com.example.autonica.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LocalXmlCurrentElementWidth = staticCompositionLocalOf { 0.dp }
val LocalXmlCurrentElementHeight = staticCompositionLocalOf { 0.dp }
val LocalXmlParentHeight = staticCompositionLocalOf { 0.dp }

// Clamps the requested size to [0, available], rounding both to whole pixels.
fun normalizedXmlElementDimension(requested: Dp, available: Dp, density: Density): Dp =
    with(density) {
        // At density 2, requesting 120dp with 100dp available gives 240px clamped to 200px, so
        // 100dp, while a negative available size clamps any request to zero.
        requested
            .roundToPx()
            .coerceIn(0, available.roundToPx().coerceAtLeast(0))
            .toDp()
    }
