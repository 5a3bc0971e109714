package com.example.autonica.ui.elements

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.autonica.state.UserTableRow

private class RowTapHandler(
    private val row: UserTableRow,
    private val selectedRowId: MutableState<String?>,
    private val dialog: MutableState<UserTableDialog>
) : (Offset) -> Unit {
    /**
     * Records the tapped row's id, then shows the row dialog. The tap offset is ignored.
     */
    override fun invoke(offset: Offset) {
        selectedRowId.value = row.id
        dialog.value = UserTableDialog.ROW
    }
}

private suspend fun PointerInputScope.handleRowTaps(
    editing: Boolean,
    row: UserTableRow,
    selectedRowId: MutableState<String?>,
    dialog: MutableState<UserTableDialog>
) {
    // Taps are detected only outside editing mode. While editing, this returns at once and the row
    // ignores taps.
    if (!editing) {
        detectTapGestures(onTap = RowTapHandler(row, selectedRowId, dialog))
    }
}
