package com.example.autonica.ui.elements

/**
 * One tree row; media defaults to null, and private limits use to this file.
 */
private data class GalleryTreeLine(
    val name: String,
    val depth: Int,
    val isFolder: Boolean,
    val media: GalleryMediaItem? = null
)
