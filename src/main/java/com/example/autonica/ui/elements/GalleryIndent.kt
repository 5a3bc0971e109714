package com.example.autonica.ui.elements

/**
 * Indent before a tree line's marker: two spaces per depth level, none for the root.
 */
internal fun galleryIndent(depth: Int): String = "  ".repeat(depth.coerceAtLeast(0))
