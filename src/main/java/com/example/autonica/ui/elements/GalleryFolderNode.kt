/*
 * A tree node whose subfolders share a key when names differ only by case, so Photos and photos
 * merge.
 */
package com.example.autonica.ui.elements

import java.util.SortedMap

internal class GalleryFolderNode(val name: String) {
    val folders: SortedMap<String, GalleryFolderNode> = sortedMapOf(String.CASE_INSENSITIVE_ORDER)
    val files: MutableList<GalleryMediaItem> = mutableListOf()
}
