package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/** Параметры обводки OSC-контрола. */
internal data class OscBorder(
    val width: Float,
    val color: Color
)
