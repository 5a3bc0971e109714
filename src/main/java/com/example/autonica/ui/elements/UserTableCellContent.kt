/*
 * Composes the editor for one cell of the row being edited, sized by the box constraints it is
 * given. Text columns draw their draft with a Text and lay a BasicTextField over it with
 * transparent glyphs, so the field supplies cursor and input while the Text shows the characters.
 * Other columns show the field alone. Edits flow through DraftChangeHandler into the shared drafts
 * map and UserTableStore. Enter, Tab and the Done and Next actions either end the edit through
 * finishEditing or move focus to the next editable column.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import com.example.autonica.state.UserTableRow

internal class UserTableCellContent(
    private val density: Density,
    private val columnTextStyle: UserTableTextStyle,
    private val columnFontSize: TextUnit,
    private val column: UserTableColumn,
    private val drafts: SnapshotStateMap<String, TextFieldValue>,
    private val requester: FocusRequester,
    private val tableName: String,
    private val editableColumns: List<UserTableColumn>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequesters: Map<String, FocusRequester>,
    private val textMeasurer: TextMeasurer,
    private val row: UserTableRow,
    private val editingRowId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // These are the cell's maximum size in whole pixels. DraftChangeHandler passes both to
        // constrainTextToCell, so text is checked against the current cell size.
        val textAreaWidthPx = with(density) { scope.maxWidth.roundToPx() }
        val textAreaHeightPx = with(density) { scope.maxHeight.roundToPx() }
        // This uses the same color, size, family and alignment as the Text below, so field and
        // Text lay out the same string alike. Soft wrapping is set on the Text and is passed to
        // the constraint separately.
        val editorTextStyle = TextStyle(
            color = columnTextStyle.color,
            fontSize = columnFontSize,
            fontFamily = columnTextStyle.fontFamily,
            textAlign = columnTextStyle.textAlign
        )
        // The visible text of a text cell is read from the draft, so it follows every accepted
        // change. Its semantics are cleared so that only the field is exposed to accessibility.
        if (column.type == "text") {
            val text = drafts[column.name]?.text.orEmpty()
            // Full width like the field, so the text alignment places the text where the field
            // places its cursor.
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth().clearAndSetSemantics { },
                color = columnTextStyle.color,
                fontSize = columnFontSize,
                fontFamily = columnTextStyle.fontFamily,
                textAlign = columnTextStyle.textAlign,
                overflow = TextOverflow.Clip,
                softWrap = columnTextStyle.softWrap,
                maxLines = Int.MAX_VALUE
            )
        }
        // With no draft yet for this column, the field starts empty.
        val value = drafts[column.name] ?: TextFieldValue()
        val fieldModifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onPreviewKeyEvent(
                remember(column, tableName, editableColumns, focusManager, keyboardController, focusRequesters) {
                    // The handler is remembered, so recomposition reuses it until one of the keys
                    // changes. editingRowId and drafts are state holders that the handler reads
                    // when a key arrives.
                    KeyPreviewHandler(
                        column,
                        editableColumns,
                        focusRequesters,
                        tableName,
                        focusManager,
                        keyboardController,
                        editingRowId,
                        drafts
                    )
                }
            )
        // Only text columns may wrap onto several lines; number and other columns keep to one
        // line.
        val singleLine = column.type != "text"
        val maxLines = if (column.type == "text") Int.MAX_VALUE else 1
        // Text cells are drawn by the Text above, so the editor's own glyphs are hidden
        val textStyle = if (column.type == "text") {
            // Transparent glyphs still take up layout space, so the cursor and selection land over
            // the matching characters of the Text. The cursor itself is drawn by cursorBrush in
            // the column color.
            editorTextStyle.copy(color = Color.Transparent)
        } else {
            editorTextStyle
        }
        BasicTextField(
            value = value,
            onValueChange = remember(
                column,
                textMeasurer,
                editorTextStyle,
                columnTextStyle,
                textAreaWidthPx,
                textAreaHeightPx,
                tableName,
                row
            ) {
                // The handler is rebuilt when the cell size, the styles or the row change, so the
                // constraint and the row id used for the store write stay current.
                DraftChangeHandler(
                    column,
                    drafts,
                    textMeasurer,
                    editorTextStyle,
                    columnTextStyle,
                    textAreaWidthPx,
                    textAreaHeightPx,
                    tableName,
                    row
                )
            },
            modifier = fieldModifier,
            readOnly = false,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (column.type == "number") KeyboardType.Decimal else KeyboardType.Text,
                imeAction = if (column.type == "text") ImeAction.Done else ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onDone = remember(tableName, editableColumns, focusManager, keyboardController) {
                    // Done is offered only on text columns and ends the edit through
                    // finishEditing.
                    KeyboardEnterHandler(tableName, focusManager, keyboardController, editingRowId, editableColumns, drafts)
                },
                onNext = remember(column, editableColumns, focusRequesters) {
                    // Next is offered on every other column and moves focus as Tab does.
                    KeyboardTabHandler(column, editableColumns, focusRequesters)
                }
            ),
            singleLine = singleLine,
            maxLines = maxLines,
            cursorBrush = SolidColor(columnTextStyle.color)
        )
    }
}
