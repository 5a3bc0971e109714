package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can use it.
 */
private data class TimerBorder(val width: Float, val color: Color)
