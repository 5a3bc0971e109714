package com.example.autonica.ui.elements

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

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
