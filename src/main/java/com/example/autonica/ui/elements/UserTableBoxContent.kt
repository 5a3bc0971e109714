/*
 * Lays out a scrollable user table inside a box whose height sets every size. Row height, line
 * width, cell padding and both font sizes are derived once per composition and passed down. Each
 * data row is drawn by UserTableRowContent, keyed by row id, and one blank row from
 * UserTableEmptyRow follows them. Editing, selection, bounds, dialog and draft state belong to the
 * caller and are handed by reference to every row, so a change made in one row is seen by all the
 * others. Bottom content padding of keyboardContentPadding lets the list scroll past its last row
 * by that amount.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.example.autonica.state.UserTableRow
import kotlinx.coroutines.CoroutineScope

/**
 * Must run inside a BoxWithConstraints, because maxHeight comes from that scope. The MutableState
 * values and the drafts map are only forwarded here, never read or written.
 */
@Composable
internal fun BoxWithConstraintsScope.UserTableBoxContent(
    rowHeightFraction: Float,
    lineWidthFraction: Float,
    cellPaddingFraction: Float,
    cellTextStyle: UserTableTextStyle,
    commentTextStyle: UserTableTextStyle,
    lazyListState: LazyListState,
    keyboardContentPadding: Dp,
    rows: State<List<UserTableRow>>,
    selectedBackground: Color,
    rowBackground: Color,
    columns: List<UserTableColumn>,
    lineColor: Color,
    focusRequesters: Map<String, FocusRequester>,
    density: Density,
    tableName: String,
    editableColumns: List<UserTableColumn>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    textMeasurer: TextMeasurer,
    scope: CoroutineScope,
    editingRowId: MutableState<String?>,
    selectedRowId: MutableState<String?>,
    editingRowBounds: MutableState<Rect?>,
    dialog: MutableState<UserTableDialog?>,
    drafts: SnapshotStateMap<String, TextFieldValue>
) {
    // All row metrics scale with the available height of the box.
    // For example, maxHeight 600.dp with rowHeightFraction 0.05 gives 30.dp rows, and
    // lineWidthFraction 0.05 then gives 1.5.dp lines, because these fractions apply to rowHeight,
    // not the box.
    val rowHeight = maxHeight * rowHeightFraction
    val lineWidth = rowHeight * lineWidthFraction
    // Padding follows the same rule, so 30.dp rows with cellPaddingFraction 0.1 give 3.dp of
    // padding.
    val cellPadding = rowHeight * cellPaddingFraction
    // Each style's sizePercent goes to percentFontSize together with rowHeight, so text follows
    // row size.
    val cellFontSize = percentFontSize(rowHeight, cellTextStyle.sizePercent)
    val commentFontSize = percentFontSize(rowHeight, commentTextStyle.sizePercent)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        contentPadding = PaddingValues(bottom = keyboardContentPadding)
    ) {
        // The list is read once here and then used both as the item source and as every row's
        // items, so each index refers to the same snapshot.
        val rowList = rows.value
        // Keys are row ids, so ids must be unique, since LazyColumn rejects duplicate keys.
        // UserTableRowContent returns a content lambda, which is then called with this item scope
        // and the row index.
        itemsIndexed(rowList, key = { _, row -> row.id }) { index, row ->
            UserTableRowContent(
                items = rowList,
                rowHeight = rowHeight,
                selectedBackground = selectedBackground,
                rowBackground = rowBackground,
                editingRowId = editingRowId,
                selectedRowId = selectedRowId,
                editingRowBounds = editingRowBounds,
                dialog = dialog,
                columns = columns,
                commentTextStyle = commentTextStyle,
                cellTextStyle = cellTextStyle,
                commentFontSize = commentFontSize,
                cellFontSize = cellFontSize,
                lineWidth = lineWidth,
                lineColor = lineColor,
                cellPadding = cellPadding,
                focusRequesters = focusRequesters,
                editableColumns = editableColumns,
                coroutineScope = scope,
                density = density,
                drafts = drafts,
                tableName = tableName,
                focusManager = focusManager,
                keyboardController = keyboardController,
                textMeasurer = textMeasurer
            )(this, index)
        }
        // Trailing blank row after the data rows.
        item(key = "empty_row") {
            // The fixed key "empty_row" must not equal any row id. Unlike the data rows, this row
            // gets the rows State itself rather than the list read above.
            UserTableEmptyRow(
                rowHeight = rowHeight,
                rowBackground = rowBackground,
                rows = rows,
                selectedRowId = selectedRowId,
                editingRowId = editingRowId,
                dialog = dialog,
                columns = columns,
                commentTextStyle = commentTextStyle,
                cellTextStyle = cellTextStyle,
                commentFontSize = commentFontSize,
                cellFontSize = cellFontSize,
                lineWidth = lineWidth,
                lineColor = lineColor,
                cellPadding = cellPadding
            )(this)
        }
    }
}
