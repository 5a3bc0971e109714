/*
 * Handles each edit of one cell's text field. It screens the candidate, keeps it in the shared
 * drafts map under the column name, and writes the cell straight to UserTableStore. Number columns
 * drop any candidate that isNumericDraft rejects. Text columns pass through constrainTextToCell,
 * which is given the previous draft and the cell's pixel size. The draft is kept even when the
 * store write is skipped, so the field still shows input that does not parse yet.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.example.autonica.state.UserTableRow
import com.example.autonica.state.UserTableStore

internal class DraftChangeHandler(
    private val column: UserTableColumn,
    private val drafts: SnapshotStateMap<String, TextFieldValue>,
    private val textMeasurer: TextMeasurer,
    private val editorTextStyle: TextStyle,
    private val columnTextStyle: UserTableTextStyle,
    private val textAreaWidthPx: Int,
    private val textAreaHeightPx: Int,
    private val tableName: String,
    private val row: UserTableRow
) : (TextFieldValue) -> Unit {
    override fun invoke(candidate: TextFieldValue) {
        val shouldAccept = column.type != "number" || isNumericDraft(candidate.text)
        if (!shouldAccept) {
            return
        }
        val currentValue = drafts[column.name] ?: TextFieldValue()
        val next = if (column.type == "text") {
            constrainTextToCell(
                currentValue,
                candidate,
                textMeasurer,
                editorTextStyle,
                columnTextStyle.softWrap,
                textAreaWidthPx,
                textAreaHeightPx
            )
        } else {
            candidate
        }
        drafts[column.name] = next

        // Blank text becomes null. For numbers a comma decimal is turned into a dot, so "3,5" is
        // stored as "3.5".
        val stored = next.text.takeIf { it.isNotBlank() }
            ?.let { text ->
                if (column.type == "number") text.replace(',', '.') else text
            }
        // A cleared cell is stored as null; a number is stored only once it parses
        val validNumber = stored == null || column.type != "number" || stored.toFloatOrNull() != null
        if (validNumber) {
            UserTableStore.update(tableName, row.id, UpdateRowValue(column, stored))
        }
    }
}
