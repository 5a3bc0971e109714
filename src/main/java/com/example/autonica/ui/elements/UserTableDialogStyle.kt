/*
 * Holds every size, anchor, colour and text style for a dialog and its button in one immutable
 * value, with no computation or validation.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equal fields mean equal styles, and copy() derives variants; zero or negative
 * sizes are accepted unchanged.
 */
internal data class UserTableDialogStyle(
    val width: Float,
    val maxWidth: Float,
    val maxHeight: Float,
    val tableAnchorX: Float,
    val tableAnchorY: Float,
    val dialogAnchorX: Float,
    val dialogAnchorY: Float,
    val paddingX: Float,
    val paddingY: Float,
    val spacing: Float,
    val radius: Float,
    val borderWidth: Float,
    val borderColor: Color,
    val background: Color,
    val messageHeight: Float,
    val messageText: UserTableTextStyle,
    val buttonWidth: Float,
    val buttonHeight: Float,
    val buttonRadius: Float,
    val buttonBorderWidth: Float,
    val buttonBorderColor: Color,
    val buttonBackground: Color,
    val buttonText: UserTableTextStyle
)
