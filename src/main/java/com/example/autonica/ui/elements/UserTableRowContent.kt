/*
 * Draws one row of an editable table inside a lazy list, turning each column into a weighted,
 * bordered cell that shows a row number, a formatted read-only value or an editor. Shared
 * MutableState holders link the rows: selectedRowId picks the highlighted row, editingRowId picks
 * the row that shows editors, and only the editing row reports its root-relative bounds into
 * editingRowBounds. A double tap on an editable read-only cell sets both ids and then requests
 * focus for that column's editor from a coroutine. Editing cells hand drafts, focus objects and
 * the row to UserTableCellContent.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

import com.example.autonica.state.UserTableRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the table-wide settings and shared state so each lazy item only passes its scope and
 * index; invoke reads the MutableState values during composition, so changing them recomposes the
 * rows that read them.
 */
internal class UserTableRowContent(
    private val items: List<UserTableRow>,
    private val rowHeight: Dp,
    private val selectedBackground: Color,
    private val rowBackground: Color,
    private val editingRowId: MutableState<String?>,
    private val selectedRowId: MutableState<String?>,
    private val editingRowBounds: MutableState<Rect?>,
    private val dialog: MutableState<UserTableDialog?>,
    private val columns: List<UserTableColumn>,
    private val commentTextStyle: UserTableTextStyle,
    private val cellTextStyle: UserTableTextStyle,
    private val commentFontSize: TextUnit,
    private val cellFontSize: TextUnit,
    private val lineWidth: Dp,
    private val lineColor: Color,
    private val cellPadding: Dp,
    private val focusRequesters: Map<String, FocusRequester>,
    private val editableColumns: List<UserTableColumn>,
    private val coroutineScope: CoroutineScope,
    private val density: Density,
    private val drafts: SnapshotStateMap<String, TextFieldValue>,
    private val tableName: String,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val textMeasurer: TextMeasurer,
) {
    /**
     * Composes the row at index in items, so index must be within items or the lookup throws; the
     * number shown is index plus one, so the first row shows 1.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        // The position callback and the row tap handler use this captured value, and pointerInput
        // is keyed on it so the handler restarts when editing starts or stops.
        val isEditing = editingRowId.value == row.id
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(if (selectedRowId.value == row.id) selectedBackground else rowBackground)
            .onGloballyPositioned {
                // Rows that are not being edited never write or clear editingRowBounds.
                if (!isEditing) return@onGloballyPositioned
                // localToRoot gives the row's top-left corner in root coordinates; a row at root y
                // 200 with a height of 48 px gives a Rect from top 200 to bottom 248.
                val position = it.localToRoot(Offset.Zero)
                val bounds = Rect(
                    position.x,
                    position.y,
                    position.x + it.size.width,
                    position.y + it.size.height
                )
                // Writing only on change avoids a state write, and a notice to every reader, on
                // each layout pass where the row did not move.
                if (editingRowBounds.value != bounds) {
                    editingRowBounds.value = bounds
                }
            }
            .pointerInput(row.id, isEditing) {
                // A tap selects the row unless it is being edited
                detectTapGestures(
                    onTap = {
                        if (!isEditing) {
                            selectedRowId.value = row.id
                        }
                    }
                )
            }

        Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
            // Cells follow the columns' list order, each taking a share of the row width by
            // weight; widths 1 and 3 give 25% and 75%.
            columns.forEach { column ->
                val cellStyle         = if (column.type == "text") commentTextStyle else cellTextStyle
                val fontSize          = if (column.type == "text") commentFontSize  else cellFontSize
                val cellModifier = Modifier
                    .weight(column.width)
                    .fillMaxSize()
                    .border(lineWidth, lineColor)
                    .padding(horizontal = cellPadding)
                // Branch order matters: an index column always shows the row number, even in the
                // editing row; only then do editable columns of the editing row get an editor, and
                // all other cells show formatted text.
                when {
                    column.type == "index" -> {
                        CellText((index + 1).toString(), cellModifier, cellStyle, fontSize)
                    }
                    isEditing && column.editable -> {
                        // getValue throws if focusRequesters has no entry for an editable column's
                        // name, so each editable column needs a requester.
                        val requester = focusRequesters.getValue(column.name)
                        // With propagateMinConstraints false, the editor is not forced to the
                        // cell's minimum size; the content object is built first and then invoked
                        // with this constraints scope.
                        BoxWithConstraints(
                            modifier            = cellModifier,
                            contentAlignment    = cellStyle.contentAlignment,
                            propagateMinConstraints = false
                        ) {
                            UserTableCellContent(
                                density            = density,
                                columnTextStyle    = cellStyle,
                                columnFontSize     = fontSize,
                                column             = column,
                                drafts             = drafts,
                                requester          = requester,
                                tableName          = tableName,
                                editableColumns    = editableColumns,
                                focusManager       = focusManager,
                                keyboardController = keyboardController,
                                focusRequesters    = focusRequesters,
                                textMeasurer       = textMeasurer,
                                row                = row,
                                editingRowId       = editingRowId
                            )(this)
                        }
                    }
                    else -> {
                        // The raw value is looked up by column name and may be null when the row
                        // has no entry for that column.
                        val displayValue = formatValue(row.values[column.name], column)
                        // Keyed on row id and column name, so the handler restarts when the cell
                        // shows a different row or column; a double tap on a read-only column does
                        // nothing beyond the gesture.
                        val finalModifier =
                            cellModifier.pointerInput(row.id, column.name) {
                                // A tap selects the row, a double tap on an editable cell starts editing it
                                detectTapGestures(
                                    onTap = { selectedRowId.value = row.id },
                                    onDoubleTap = {
                                        if (column.editable) {
                                            selectedRowId.value = row.id
                                            editingRowId.value = row.id
                                            // The focus request runs in a coroutine on
                                            // coroutineScope rather than inside the tap handler,
                                            // and the ?. call skips it when the column has no
                                            // requester.
                                            coroutineScope.launch {
                                                focusRequesters[column.name]?.requestFocus()
                                            }
                                        }
                                    }
                                )
                            }

                        Box(
                            modifier         = finalModifier,
                            contentAlignment = cellStyle.contentAlignment
                        ) {
                            // Overflow is clipped: text columns may wrap over any number of lines
                            // inside the fixed row height, while other columns keep to one line.
                            Text(
                                text        = displayValue,
                                color       = cellStyle.color,
                                fontSize    = fontSize,
                                fontFamily  = cellStyle.fontFamily,
                                textAlign   = cellStyle.textAlign,
                                overflow    = TextOverflow.Clip,
                                softWrap    = cellStyle.softWrap,
                                maxLines    = if (column.type == "text") Int.MAX_VALUE else 1
                            )
                        }
                    }
                }
            }
        }
    }
}
