package com.example.autonica.ui.elements

/**
 * The dialog states.
 */
internal enum class UserTableDialog {
    EMPTY,
    ROW,
    DELETE,
    ERROR
}
