/*
 * Draws the blank last row of a user table, laying out one bordered cell per column. The caller
 * owns the Compose state holders and passes them in. The row reads the current row list only to
 * number itself, and a tap on it writes to the selection, editing and dialog holders.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.example.autonica.state.UserTableRow

/**
 * Holds the layout values and the state holders used to draw the row. The row reads `rows` but
 * never changes it, and it writes the other three holders only when tapped.
 */
internal class UserTableEmptyRow(
    private val rowHeight: Dp,
    private val rowBackground: Color,
    private val rows: State<List<UserTableRow>>,
    private val selectedRowId: MutableState<String?>,
    private val editingRowId: MutableState<String?>,
    private val dialog: MutableState<UserTableDialog?>,
    private val columns: List<UserTableColumn>,
    private val commentTextStyle: UserTableTextStyle,
    private val cellTextStyle: UserTableTextStyle,
    private val commentFontSize: TextUnit,
    private val cellFontSize: TextUnit,
    private val lineWidth: Dp,
    private val lineColor: Color,
    private val cellPadding: Dp) {
        // Trailing blank row; only the index cell shows text (the next row number).
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Reading `rows.value.size` here makes this composable observe the row list, so the
            // shown number updates when rows are added or removed.
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(rowHeight)
                            .background(rowBackground)
                            .pointerInput(rows.value.size) {
                                // A tap clears both the selection and the editing target to null,
                                // then sets the dialog state to `UserTableDialog.EMPTY`. The
                                // `pointerInput` key is the row count, so this handler restarts
                                // whenever that count changes.
                                detectTapGestures(onTap = {
                                    selectedRowId.value = null
                                    editingRowId.value = null
                                    dialog.value = UserTableDialog.EMPTY
                                })
                            },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Cells follow the order of `columns`, and `weight(column.width)` shares the width
                // in proportion, so weights 1 and 3 give a quarter and three quarters. With 4 rows
                // the "index" cell shows "5". Only "text" columns use the comment style and size,
                // while every other type, "index" included, uses the cell ones.
                columns.forEach { column ->
                    CellText(
                            text = when (column.type) {
                                "index" -> (rows.value.size + 1).toString()
                                else -> ""
                            },
                            modifier = Modifier
                                    .weight(column.width)
                                    .fillMaxSize()
                                    .border(lineWidth, lineColor)
                                    .padding(horizontal = cellPadding),
                            style = when (column.type) {
                                "text" -> commentTextStyle
                                else -> cellTextStyle
                            },
                            size = when (column.type) {
                                "text" -> commentFontSize
                                else -> cellFontSize
                            },
                    )
                }
            }
        }
    }
