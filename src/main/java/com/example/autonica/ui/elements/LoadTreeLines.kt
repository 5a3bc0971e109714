/*
 * Reads the applied sort field and direction from their states and passes them with the root name
 * to loadGalleryTree.
 */
package com.example.autonica.ui.elements

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadTreeLines(
    context: Context,
    rootName: String,
    appliedSortField: MutableState<GallerySortField>,
    appliedDescending: MutableState<Boolean>
): List<GalleryTreeLine> {
    return loadGalleryTree(
        context,
        rootName,
        appliedSortField.value,
        appliedDescending.value
    )
}
