/*
 * Records the window bounds of a row's layout while that row is being edited, writing them into
 * shared state that other code can read to locate the editing row.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

private class EditingRowBoundsUpdater(
    private val editing: Boolean,
    private val editingRowBounds: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        // When the row is not editing, the previously stored bounds stay as they are and are not
        // cleared.
        if (editing) {
            editingRowBounds.value = it.boundsInWindow()
        }
    }
}
