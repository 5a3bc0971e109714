package com.example.autonica.ui.elements

/**
 * The dialog states; private, so usable only within this file.
 */
private enum class UserTableDialog {
    EMPTY,
    ROW,
    DELETE,
    ERROR
}
