/*
 * Preview key handler for one cell's editor, which sees hardware keys before the text field does.
 * Only key-down events are acted on. Returning true consumes the key, so the field never receives
 * that Enter or Tab. Key-up events and every other key return false and reach the field.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

internal class KeyPreviewHandler(
    private val column: UserTableColumn,
    private val editableColumns: List<UserTableColumn>,
    private val focusRequesters: Map<String, FocusRequester>,
    private val tableName: String,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val editingRowId: MutableState<String?>,
    private val drafts: SnapshotStateMap<String, TextFieldValue>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            // Enter finishes the whole row edit only in text columns; in other columns it falls
            // through to the field.
            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Enter && column.type == "text" -> {
                finishEditing(tableName, focusManager, keyboardController, editingRowId, editableColumns, drafts)
                true
            }
            // Tab moves focus to the next editable column, whatever the column type.
            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab -> {
                requestNextFocus(column.name, editableColumns, focusRequesters)
                true
            }
            else -> false
        }
    }
}
