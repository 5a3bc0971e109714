/*
 * Runs on the soft keyboard's Next action and moves focus on from this column through
 * requestNextFocus, the same call the preview handler makes on Tab.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class KeyboardTabHandler(
    private val column: UserTableColumn,
    private val editableColumns: List<UserTableColumn>,
    private val focusRequesters: Map<String, FocusRequester>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        requestNextFocus(column.name, editableColumns, focusRequesters)
    }
}
