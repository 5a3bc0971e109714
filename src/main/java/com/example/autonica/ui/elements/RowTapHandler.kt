/*
 * Handles pointer input for table rows and cells. A plain tap selects the row and opens the row
 * dialog. A long press on a cell puts that row into edit mode: it rebuilds the draft editor values
 * from the row's data and then moves focus to the pressed column. All of this works by writing to
 * the shared selected row, editing row, dialog and draft state that the caller owns.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.autonica.state.UserTableRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A tap handler that marks this row as selected and then switches the shared dialog state to the
 * row dialog; the tap offset is ignored.
 */
private class RowTapHandler(
    private val row: UserTableRow,
    private val selectedRowId: MutableState<String?>,
    private val dialog: MutableState<UserTableDialog>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        selectedRowId.value = row.id
        dialog.value = UserTableDialog.ROW
    }
}

/**
 * While the row is editing, no tap detector is installed, so taps reach the row's editors instead
 * of opening the row dialog.
 */
private suspend fun PointerInputScope.handleRowTaps(
    editing: Boolean,
    row: UserTableRow,
    selectedRowId: MutableState<String?>,
    dialog: MutableState<UserTableDialog>
) {
    if (!editing) {
        detectTapGestures(onTap = RowTapHandler(row, selectedRowId, dialog))
    }
}

/**
 * A long press starts editing the whole row and focuses the pressed column; a tap behaves like a
 * row tap. All state it changes is passed in, so the handler keeps nothing of its own.
 */
private class CellTapHandler(
        private val row: UserTableRow,
        private val drafts: SnapshotStateMap<String, TextFieldValue>,
        private val editableColumns: List<UserTableColumn>,
        private val scope: CoroutineScope,
        private val selectedRowId: MutableState<String?>,
        private val editingRowId: MutableState<String?>,
        private val focusRequesters: Map<String, FocusRequester>, private val column: UserTableColumn, private val dialog : MutableState<UserTableDialog>
) {

    /**
     * The long-press branch clears every existing draft before refilling it. This way stale values
     * from a previously edited row never survive, and only the editable columns get drafts.
     */
    suspend operator fun invoke(pointerScope: PointerInputScope) = pointerScope.detectTapGestures(
            onLongPress = {
                selectedRowId.value = row.id
                editingRowId.value = row.id
                drafts.clear()
                editableColumns.forEach { column ->
                    var base = row.values[column.name].orEmpty()
                    // Number columns are reformatted to the column's precision before they appear
                    // in the editor, while other types keep the raw stored text, and a missing
                    // value becomes empty text.
                    if (column.type == "number") {
                        base = formatNumericEditorValue(base, column.precision)
                    }
                    // The selection is a collapsed range at the end of the text, so the cursor
                    // starts after the last character; for example, "12.50" puts it at index 5.
                    drafts[column.name] = TextFieldValue(
                            base,
                            selection = TextRange(base.length)
                    )
                }
                scope.launch {
                    // The focus request runs in a coroutine after a short pause, not directly
                    // inside the gesture callback.
                    delay(50)
                    // If the pressed column has no registered focus requester, nothing is focused
                    // and no error is raised.
                    focusRequesters[column.name]?.requestFocus()
                }
            },
            onTap = {
                selectedRowId.value = row.id
                dialog.value = UserTableDialog.ROW
            }
    )
}
