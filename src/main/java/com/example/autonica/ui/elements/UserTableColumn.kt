package com.example.autonica.ui.elements

/**
 * One column's settings; private, so visible only within this file.
 */
private data class UserTableColumn(
    val name: String,
    val type: String,
    val width: Float,
    val slider: String,
    val unit: String,
    val precision: Int,
    val editable: Boolean
)
