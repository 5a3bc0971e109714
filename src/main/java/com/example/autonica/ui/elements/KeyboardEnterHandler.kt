package com.example.autonica.ui.elements

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.example.autonica.state.UserTableStore

/**
 * Handles the IME Done action. It ends editing the same way a hardware Enter does in
 * KeyPreviewHandler.
 */
internal class KeyboardEnterHandler(
    private val tableName: String,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val editingRowId: MutableState<String?>,
    private val editableColumns: List<UserTableColumn>,
    private val drafts: SnapshotStateMap<String, TextFieldValue>
) : (KeyboardActionScope) -> Unit {
    /**
     * The action scope is not used.
     */
    override fun invoke(actionScope: KeyboardActionScope) {
        finishEditing(tableName, focusManager, keyboardController, editingRowId, editableColumns, drafts)
    }
}

/**
 * Ends editing: the number drafts of the edited row are stored, then focus and keyboard are
 * released. Text drafts are already stored as they change (DraftChangeHandler).
 */
internal fun finishEditing(
    tableName: String,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    editingRowId: MutableState<String?>,
    editableColumns: List<UserTableColumn>,
    drafts: SnapshotStateMap<String, TextFieldValue>
) {
    val rowId = editingRowId.value ?: return
    UserTableStore.update(tableName, rowId) { row ->
        var values = row.values
        // A blank number field stores null. Text that does not parse leaves the old value in
        // place.
        editableColumns.filter { it.type == "number" }.forEach { column ->
            drafts[column.name]?.let { field ->
                when {
                    field.text.isBlank() -> values = values + (column.name to null)
                    else -> normalizeNumericValue(field.text, column.precision)?.let { value -> values = values + (column.name to value) }
                }
            }
        }
        row.copy(values = values)
    }
    // The row must be updated before editingRowId is cleared, because the update uses the
    // captured id. The drafts belong to this edit, so the next one, in any row, starts without them.
    editingRowId.value = null
    drafts.clear()
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}
