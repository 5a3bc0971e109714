package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * The private constructor means instances can be created only from inside this class.
 */
private data class TimerTextData private constructor(
    val sizePercent: Float,
    val color: Color,
    val horizontal: String,
    val vertical: String,
)
