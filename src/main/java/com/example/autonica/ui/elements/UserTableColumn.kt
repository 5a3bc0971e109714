package com.example.autonica.ui.elements

/**
 * One column's settings.
 */
internal data class UserTableColumn(
    val name: String,
    val type: String,
    val width: Float,
    val slider: String,
    val unit: String,
    val precision: Int,
    val editable: Boolean
)
