package com.example.autonica.ui.elements

/**
 * One tree row; media defaults to null.
 */
internal data class GalleryTreeLine(
    val name: String,
    val depth: Int,
    val isFolder: Boolean,
    val media: GalleryMediaItem? = null
)
