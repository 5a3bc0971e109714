/*
 * Renders a user-defined table described by an XML element, whose rows live in UserTableStore
 * under the table's name and are collected as Compose state. Parsing helpers turn the element's
 * attributes into columns, text styles and a dialog style, where most sizes are fractions of the
 * table's or the screen's size. Tapping an editable cell puts its whole row into edit mode, with
 * per-column drafts held in one shared map. One dialog state value chooses which dialog shows: add
 * a row from current slider values, push a row's values to the sliders, overwrite a row, delete
 * it, or report an error.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.DialogProperties
import com.example.autonica.language.LanguageManager
import com.example.autonica.state.UserTableStore
import com.example.autonica.xml.XmlElement
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the table for one XML element: a scrolling list of rows read from the store, a trailing
 * blank row that offers to save, and at most one dialog. Selection, the row being edited, drafts
 * and measured bounds are local Compose state, so they survive recomposition but not leaving the
 * composition.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UserTableElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val tableName = element.attributes["name"].orEmpty().trim()
    // Rows are stored under this name, so an element without one composes nothing.
    if (tableName.isEmpty()) return
    // Keyed on the context, so initialization runs again only when the context changes, not on
    // each recomposition.
    remember(context) { UserTableStore.initialize(context) }
    val columns = remember(element) { parseColumns(element) }
    // Only these columns get focus requesters, and their order is the order that Done moves
    // through.
    val editableColumns = remember(columns) { columns.filterNot { it.type == "index" || !it.editable } }
    val textStyle = remember(element) { parseTextStyle(element.attributes["text"]) }
    // The comment style is used for the index column and for empty cells; without its own
    // attribute it reuses the main text style.
    val commentTextStyle = remember(element) { parseTextStyle(element.attributes["commentText"] ?: element.attributes["text"]) }
    val dialogStyle = remember(element) { parseDialogStyle(element) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val rootView = LocalView.current
    val listState = rememberLazyListState()
    val rows by UserTableStore.state(tableName).collectAsState()
    val coroutineScope = rememberCoroutineScope()
    var selectedRowId by remember { mutableStateOf<String?>(null) }
    // Kept as a state object as well as a delegate because the key handler and finishEditing are
    // handed the state itself, so they work on the live value rather than one read at composition.
    val editingRowIdState = remember { mutableStateOf<String?>(null) }
    var editingRowId by editingRowIdState
    var dialog by remember { mutableStateOf<UserTableDialog?>(null) }
    // Window-space bounds, used both for the keyboard overlap and for placing dialogs relative to
    // the table.
    var tableBounds by remember { mutableStateOf(Rect.Zero) }
    var editingBounds by remember { mutableStateOf(Rect.Zero) }
    // Drafts keyed by column name, shared by every editing field of the row being edited.
    val editorValues = remember { mutableStateMapOf<String, TextFieldValue>() }
    var errorMessage by remember { mutableStateOf("") }
    // One requester per editable column name, rebuilt when the editable set changes.
    val focusRequesters = remember(editableColumns) { editableColumns.associate { it.name to FocusRequester() } }

    // Drops the selection when the selected id is no longer among the stored rows, for example
    // after a delete, so the highlight and the row dialog never point at a missing row.
    LaunchedEffect(rows, selectedRowId) {
        if (selectedRowId != null && rows.none { it.id == selectedRowId }) selectedRowId = null
    }

    // A button's userTableSavePrompt action asks this table, by its name, for the save that the
    // trailing row offers.
    DisposableEffect(tableName) {
        // The same lambda instance is given to register and to unregister. Opening the save dialog
        // clears the selection first, just as a tap on the trailing row does.
        val saveHandler: () -> Unit = { selectedRowId = null; dialog = UserTableDialog.EMPTY }
        UserTableInteractionManager.register(tableName, saveHandler)
        onDispose { UserTableInteractionManager.unregister(tableName, saveHandler) }
    }

    // Replaces whatever dialog is open with the error dialog, so the message shows in place of the
    // action that failed.
    fun showError(message: String) {
        errorMessage = message
        dialog = UserTableDialog.ERROR
    }

    val imeBottomPx = WindowInsets.ime.getBottom(density)
    // Window y where the keyboard begins, taking the root view as spanning the window. Example: a
    // 2000 px root and an 800 px keyboard give 1200.
    val keyboardTopPx = rootView.height - imeBottomPx
    // Part of the table hidden behind the keyboard.
    val keyboardOverlap = if (imeBottomPx > 0) {
        // Only the part of the table below the keyboard top counts: a table bottom at 1500 px with
        // the keyboard at 1200 px gives 300 px, turned into dp for bottom content padding so the
        // last rows can still scroll above the keyboard.
        val overlap = maxOf(tableBounds.bottom - keyboardTopPx, 0f)
        with(density) { overlap.toDp() }
    } else {
        0.dp
    }

    // Scrolls just enough to lift the edited field above the keyboard. Example: field bottom 1350
    // px and keyboard top 1200 px scroll by 150 px. The scroll moves the field, its new bounds
    // re-run this effect, and with no positive shift left it stops.
    LaunchedEffect(editingRowId, editingBounds, imeBottomPx) {
        if (editingRowId == null || imeBottomPx <= 0) return@LaunchedEffect
        val shift = editingBounds.bottom - keyboardTopPx
        if (shift > 0f) listState.scrollBy(shift)
    }

    BoxWithConstraints(
        modifier = modifier
            .background(parseColor(element.attributes["background"], Color.Transparent))
            .onGloballyPositioned { tableBounds = it.boundsInWindow() },
    ) {
        // Row height, line width and padding are fractions from parsePercent: row height of the
        // box height, the other two of the row height. Example: a 500 dp box with rowHeight "10%"
        // gives 50 dp rows.
        val rowHeight = parsePercent(element.attributes["rowHeight"], 0f)
        val lineWidth = parsePercent(element.attributes["lineWidth"], 0f)
        val cellPadding = parsePercent(element.attributes["cellPadding"], 0f)
        val selectedBg = parseColor(element.attributes["selectedBackground"], Color.Transparent)
        val rowBg = parseColor(element.attributes["rowBackground"], Color.Transparent)
        val lineColor = parseColor(element.attributes["lineColor"], Color.Transparent)
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = keyboardOverlap),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Rows are keyed by id so remembered per-item state follows its row when rows are
            // inserted or removed.
            itemsIndexed(rows, key = { _, item -> item.id }) { index, row ->
                val rowSelected = row.id == selectedRowId
                // A tap selects the row and, if a different row was being edited, finishes that
                // edit; a long press selects it and opens the row dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(maxHeight * rowHeight)
                        .background(if (rowSelected) selectedBg else rowBg)
                        .combinedClickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                selectedRowId = row.id
                                editingRowId?.let { rowId ->
                                    if (rowId != row.id) finishEditing(tableName, focusManager, keyboardController, editingRowIdState, editableColumns, editorValues)
                                }
                            },
                            onLongClick = { selectedRowId = row.id; dialog = UserTableDialog.ROW },
                        ),
                ) {
                    // Cells sit side by side, each as wide as its fraction of the table width,
                    // e.g. 0.25 of 400 dp is 100 dp; the fractions are used as given, not scaled
                    // to sum to one.
                    columns.forEachIndexed { columnIndex, column ->
                        val cellWidth = this@BoxWithConstraints.maxWidth * column.width
                        Box(
                            modifier = Modifier
                                .width(cellWidth)
                                .fillMaxHeight()
                                .then(if (lineWidth > 0f && columnIndex > 0) Modifier.drawBehind {
                                    // Vertical separator on the left edge of every cell but the
                                    // first, so lines fall only between columns. Its width is a
                                    // fraction of the row height: 50 dp rows with lineWidth 0.04
                                    // give 2 dp.
                                    val width = (this@BoxWithConstraints.maxHeight * rowHeight * lineWidth).toPx()
                                    drawLine(lineColor, Offset(0f, 0f), Offset(0f, size.height), width)
                                } else Modifier)
                                .then(if (lineWidth > 0f && index > 0) Modifier.drawBehind {
                                    // Horizontal separator on the top edge of every row but the
                                    // first, so no outer border is drawn.
                                    val width = (this@BoxWithConstraints.maxHeight * rowHeight * lineWidth).toPx()
                                    drawLine(lineColor, Offset(0f, 0f), Offset(size.width, 0f), width)
                                } else Modifier),
                        ) {
                            // Padding is also a fraction of the row height and is applied on all
                            // four sides of the cell content.
                            val pad = this@BoxWithConstraints.maxHeight * rowHeight * cellPadding
                            // Index cells show the 1-based list position, not a stored value, so
                            // the numbers shift when rows are removed.
                            if (column.type == "index") {
                                Box(
                                    Modifier.fillMaxSize().padding(pad),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CellText((index + 1).toString(), Modifier.fillMaxSize(), commentTextStyle, percentFontSize(this@BoxWithConstraints.maxHeight * rowHeight, commentTextStyle.sizePercent))
                                }
                            } else {
                                // Every editable column of the edited row shows a field at once;
                                // only the tapped column is focused.
                                val isEditing = editingRowId == row.id && column.editable
                                val value = row.values[column.name]
                                if (isEditing) {
                                    val focusRequester = focusRequesters[column.name]
                                    val softWrap = textStyle.softWrap
                                    val editorTextStyle = TextStyle(
                                        fontFamily = textStyle.fontFamily,
                                        color = textStyle.color,
                                        fontSize = percentFontSize(this@BoxWithConstraints.maxHeight * rowHeight, textStyle.sizePercent),
                                        textAlign = textStyle.textAlign,
                                    )
                                    // A column without a draft shows its stored value until it is
                                    // first changed.
                                    BasicTextField(
                                        value = editorValues[column.name] ?: TextFieldValue(value.orEmpty()),
                                        // Each change that passes is kept as the draft and stored in the row.
                                        onValueChange = with(density) {
                                            // The area inside the padding on both sides, in whole
                                            // pixels, is passed to the handler with the styles.
                                            // Example: a 100 dp cell with 5 dp padding leaves 90
                                            // dp.
                                            val contentWidth = (cellWidth - pad * 2f).roundToPx()
                                            val contentHeight = (this@BoxWithConstraints.maxHeight * rowHeight - pad * 2f).roundToPx()
                                            DraftChangeHandler(column, editorValues, textMeasurer, editorTextStyle, textStyle, contentWidth, contentHeight, tableName, row)
                                        },
                                        textStyle = editorTextStyle,
                                        keyboardOptions = KeyboardOptions(keyboardType = if (column.type == "number") KeyboardType.Decimal else KeyboardType.Text),
                                        keyboardActions = KeyboardActions(onDone = {
                                            if (column.type == "number") {
                                                // On Done a number draft is normalized to the
                                                // column's precision and stored; a blank or
                                                // unparseable draft leaves the row unchanged. Focus
                                                // then moves to the next editable column for every
                                                // column type.
                                                val field = editorValues[column.name] ?: TextFieldValue("")
                                                UserTableStore.update(tableName, row.id) { current ->
                                                    if (field.text.isBlank()) current
                                                    else normalizeNumericValue(field.text, column.precision)
                                                        ?.let { normalized -> current.copy(values = current.values + (column.name to normalized)) }
                                                        ?: current
                                                }
                                            }
                                            requestNextFocus(column.name, editableColumns, focusRequesters)
                                        }),
                                        singleLine = !softWrap,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(pad)
                                            .onGloballyPositioned { editingBounds = it.boundsInWindow() }
                                            .onPreviewKeyEvent(KeyPreviewHandler(column, editableColumns, focusRequesters, tableName, focusManager, keyboardController, editingRowIdState, editorValues))
                                            .then(focusRequester?.let { requester -> Modifier.focusRequester(requester) } ?: Modifier),
                                    )
                                } else {
                                    // A tap on an editable cell starts editing this row; a tap on
                                    // a read-only cell only selects and returns before any other
                                    // row's edit is finished.
                                    CellText(
                                        text = formatValue(value, column),
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(pad)
                                            .combinedClickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                onClick = {
                                                    selectedRowId = row.id
                                                    if (!column.editable) return@combinedClickable
                                                    editingRowId?.let { rowId ->
                                                        if (rowId != row.id) {
                                                            // Moving to another row commits the previous row
                                                            // first, then discards its drafts (finishEditing).
                                                            // Switching columns within the same row keeps the drafts.
                                                            finishEditing(tableName, focusManager, keyboardController, editingRowIdState, editableColumns, editorValues)
                                                        }
                                                    }
                                                    val rawValue = value.orEmpty().removeSuffix(column.unit).trim()
                                                    editorValues[column.name] = when {
                                                        // A blank value starts as an empty draft.
                                                        rawValue.isBlank() -> TextFieldValue("")
                                                        column.type == "number" -> {
                                                            // Number drafts are normalized and fully selected so
                                                            // typing replaces them; stored "12.50" with
                                                            // precision 1 becomes "12.5" selected from 0 to 4.
                                                            // Text drafts put the cursor at the end instead.
                                                            val formatted = formatNumericEditorValue(rawValue, column.precision)
                                                            TextFieldValue(formatted, selection = TextRange(0, formatted.length))
                                                        }
                                                        else -> TextFieldValue(rawValue, selection = TextRange(rawValue.length))
                                                    }
                                                    editingRowId = row.id
                                                    coroutineScope.launch {
                                                        // A short wait lets the editing fields compose before focus is
                                                        // requested; an unattached requester throws.
                                                        delay(50)
                                                        // Null when the column has no requester, in which
                                                        // case nothing is focused.
                                                        focusRequesters[column.name]?.requestFocus()
                                                    }
                                                },
                                            ),
                                        style = if (value == null) commentTextStyle else textStyle,
                                        size = percentFontSize(this@BoxWithConstraints.maxHeight * rowHeight, textStyle.sizePercent),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Trailing blank row after all data rows: a tap clears the selection and opens the
            // save dialog.
            item {
                Row(
                    Modifier.fillMaxWidth().height(maxHeight * rowHeight).background(Color.Transparent).combinedClickable(
                        interactionSource = remember { MutableInteractionSource() }, indication = null,
                        onClick = { selectedRowId = null; dialog = UserTableDialog.EMPTY },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Empty boxes of the column widths give this row the same horizontal layout as
                    // the data rows, with no separators drawn.
                    columns.forEach { column -> Box(Modifier.width(this@BoxWithConstraints.maxWidth * column.width).fillMaxHeight()) }
                }
            }
        }
    }
    // Only one dialog shows at a time; cancel and an outside tap set the state back to null in
    // every case.
    when (dialog) {
        UserTableDialog.EMPTY -> ConfirmDialog(null, localized("save", "Сохранить"), dialogStyle, tableBounds, {
            // Null means a bound slider is not initialized yet, which blocks the save and shows an
            // error.
            val currentValues = sliderValues(columns)
            if (currentValues != null) {
                // Every non-index column gets a value: its slider's current value if bound,
                // otherwise an empty string for text columns and null for other types. Example: a
                // text column "name" and a number column "speed" bound to a slider at 3.5 give
                // name="" and speed="3.5".
                val values = columns.filterNot { it.type == "index" }.associate { column ->
                    column.name to (currentValues[column.name] ?: if (column.type == "text") "" else null)
                }
                // The new row becomes the selected one.
                selectedRowId = UserTableStore.add(tableName, values).id
                dialog = null
            } else showError(localized("user_table_not_ready", "Слайдеры ещё не инициализированы"))
        }) { dialog = null }
        // Row actions in button order: apply, replace, delete, cancel.
        UserTableDialog.ROW -> FourActionDialog(
            localized("user_table_apply", "Применить"), localized("user_table_replace", "Заменить"), localized("delete", "Удалить"), dialogStyle, tableBounds,
            {
                // If the selected row is gone, apply returns and the dialog stays open.
                val row = rows.firstOrNull { it.id == selectedRowId } ?: return@FourActionDialog
                var failed = false
                // Each slider-bound column holding a numeric value is sent to its slider; missing
                // or non-numeric values are skipped, and one refusal does not stop the remaining
                // requests.
                columns.filter { it.slider.isNotBlank() }.forEach { column ->
                    val value = row.values[column.name]?.toFloatOrNull()
                    if (value != null && !SliderStateStore.requestValue(column.slider, value)) failed = true
                }
                // Any refusal shows a single error; otherwise the dialog closes.
                if (failed) showError(localized("user_table_apply_error", "Не удалось применить запись"))
                else dialog = null
            },
            {
                // Replace overwrites only the slider-bound columns with the sliders' current
                // values, and other columns keep their stored values. With no selected id nothing
                // happens and the dialog stays.
                val currentValues = sliderValues(columns)
                val id = selectedRowId
                if (currentValues == null) showError(localized("user_table_not_ready", "Слайдеры ещё не инициализированы"))
                else if (id != null) { UserTableStore.update(tableName, id) { it.copy(values = it.values + currentValues) }; dialog = null }
            },
            { dialog = UserTableDialog.DELETE },
            { dialog = null },
        )
        // OK and cancel both just close the dialog.
        UserTableDialog.ERROR -> ConfirmDialog(errorMessage, localized("ok", "OK"), dialogStyle, tableBounds, { dialog = null }) { dialog = null }
        // The delete question uses the default confirm label. Confirming also leaves edit mode and
        // clears the selection, even when no row was selected.
        UserTableDialog.DELETE -> ConfirmDialog(message = compactDeleteQuestion(), style = dialogStyle, bounds = tableBounds, onConfirm = {
            selectedRowId?.let { row -> UserTableStore.delete(tableName, row) }
            selectedRowId = null; editingRowId = null; dialog = null
        }) { dialog = null }
        null -> Unit
    }
}

/**
 * Places text in its box by the style's content alignment, limited to one line.
 */
@Composable
internal fun CellText(text: String, modifier: Modifier, style: UserTableTextStyle, size: TextUnit) {
    Box(modifier, contentAlignment = style.contentAlignment) {
        Text(
            text = text,
            color = style.color,
            fontSize = size,
            fontFamily = style.fontFamily,
            textAlign = style.textAlign,
            softWrap = style.softWrap,
            maxLines = 1,
        )
    }
}

/**
 * Trims an edit so the text fits the cell when measured with the given style, wrap mode and pixel
 * box. An edit that fits is returned unchanged. Otherwise the changed span is found from the
 * shared prefix and suffix of the old and new text, and the longest leading part of the inserted
 * text that still fits is kept, with the cursor placed after it.
 */
internal fun constrainTextToCell(
    current: TextFieldValue,
    candidate: TextFieldValue,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    softWrap: Boolean,
    maxWidthPx: Int,
    maxHeightPx: Int,
): TextFieldValue {
    fun fits(text: String): Boolean {
        // A box with no width or height fits nothing, so every edit then falls to the shrink-only
        // rule below.
        if (maxWidthPx <= 0 || maxHeightPx <= 0) return false
        return !textMeasurer.measure(
            text = AnnotatedString(text),
            style = textStyle,
            overflow = TextOverflow.Clip,
            softWrap = softWrap,
            constraints = Constraints(maxWidth = maxWidthPx, maxHeight = maxHeightPx),
        ).hasVisualOverflow
    }

    if (fits(candidate.text)) return candidate
    // When the current text already overflows, only edits that shorten it are taken, so an
    // oversized value can be cut down but never grown. Example: with 10 overflowing characters, a
    // 9-character edit is accepted as is.
    if (!fits(current.text)) return if (candidate.text.length < current.text.length) candidate else current

    fun commonPrefixLength(a: String, b: String): Int {
        val limit = minOf(a.length, b.length)
        var prefix = 0
        while (prefix < limit && a[prefix] == b[prefix]) prefix++
        return prefix
    }

    fun commonSuffixLength(a: String, b: String, prefix: Int): Int {
        // The limit excludes the prefix so the two spans never overlap; "aa" to "aaa" gives prefix
        // 2, suffix 0 and inserted "a".
        val limit = minOf(a.length, b.length) - prefix
        var suffix = 0
        while (suffix < limit && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) suffix++
        return suffix
    }

    // Keep the longest part of the inserted text that still fits into the cell.
    val prefix = commonPrefixLength(current.text, candidate.text)
    val suffix = commonSuffixLength(current.text, candidate.text, prefix)
    // Example: "abc" to "abXYZc" gives prefix 2 and suffix 1, so inserted is "XYZ", before is "ab"
    // and after is "c".
    val insertedStart = prefix
    val insertedEnd = candidate.text.length - suffix
    val inserted = candidate.text.substring(insertedStart, insertedEnd)
    val before = candidate.text.substring(0, insertedStart)
    val after = candidate.text.substring(insertedEnd)
    var low = 0
    var high = inserted.length
    var bestInsertedLength = 0
    // Binary search over how many inserted characters to keep, relying on a longer slice not
    // fitting where a shorter one does not. If "abXc" fits but "abXYc" does not, the result is
    // "abXc" with the cursor at 3; if nothing fits, only the surrounding text is returned.
    while (low <= high) {
        val middle = (low + high) / 2
        val attempt = before + inserted.take(middle) + after
        if (fits(attempt)) {
            bestInsertedLength = middle
            low = middle + 1
        } else high = middle - 1
    }
    val text = before + inserted.take(bestInsertedLength) + after
    // The cursor goes right after the kept part of the insertion.
    val selection = (insertedStart + bestInsertedLength).coerceIn(0, text.length)
    return TextFieldValue(text, TextRange(selection))
}

/**
 * Row-action dialog with no message and four buttons in fixed order; dismissal or an outside tap
 * runs cancel.
 */
@Composable
private fun FourActionDialog(apply: String, replace: String, delete: String, style: UserTableDialogStyle, bounds: Rect, onApply: () -> Unit, onReplace: () -> Unit, onDelete: () -> Unit, onCancel: () -> Unit) {
    UserTableDialogFrame(null, listOf(apply to onApply, replace to onReplace, delete to onDelete, localized("cancel", "Отмена") to onCancel), style, bounds, onCancel)
}

/**
 * Two-button dialog, confirm then cancel, whose confirm label defaults to the localized delete
 * text.
 */
@Composable
private fun ConfirmDialog(
    message: String?,
    confirmLabel: String? = localized("delete", "Удалить"),
    style: UserTableDialogStyle,
    bounds: Rect,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    UserTableDialogFrame(message, listOf(confirmLabel to onConfirm, localized("cancel", "Отмена") to onCancel), style, bounds, onCancel)
}

/**
 * Draws a dialog sized by fractions of the screen and placed by anchor points on the table's
 * window bounds and on the dialog itself. Taps outside the panel and platform dismissal both run
 * onCancel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UserTableDialogFrame(
    message: String?,
    buttons: List<Pair<String?, () -> Unit>>,
    style: UserTableDialogStyle,
    bounds: Rect,
    onCancel: () -> Unit,
) {
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidth = config.screenWidthDp.dp
    val screenHeight = config.screenHeightDp.dp
    val tableWidth = with(density) { (bounds.right - bounds.left).toDp() }
    val tableHeight = with(density) { (bounds.bottom - bounds.top).toDp() }
    val tableLeft = with(density) { bounds.left.toDp() }
    val tableTop = with(density) { bounds.top.toDp() }
    // Both caps are at most the full screen, and the width is the smaller of the requested width
    // and its cap. Example: a 400 dp screen with width 0.8 and maxWidth 0.9 gives 320 dp.
    val maxWidth = screenWidth * style.maxWidth.coerceAtMost(1f)
    val maxHeight = screenHeight * style.maxHeight.coerceAtMost(1f)
    val limitedWidth = minOf(screenWidth * style.width, maxWidth)
    // Horizontal padding scales with the dialog width, while vertical padding, spacing, message
    // height and button height all scale with maxHeight.
    val horizontalPadding = limitedWidth * style.paddingX
    val verticalPadding = maxHeight * style.paddingY
    val spacing = maxHeight * style.spacing
    val hasMessage = !message.isNullOrBlank()
    val messageHeight = if (hasMessage) maxHeight * style.messageHeight else 0.dp
    val buttonWidth = limitedWidth * style.buttonWidth
    val buttonHeight = maxHeight * style.buttonHeight
    // Example: maxHeight 600 dp with paddingY 0.02, messageHeight 0.1, spacing 0.02 and
    // buttonHeight 0.08, plus a message and two buttons, gives 24 + 60 + 12 + 96 + 12 = 204 dp.
    val contentHeight = verticalPadding * 2f + (if (hasMessage) messageHeight + spacing else 0.dp) +
        buttonHeight * buttons.size + spacing * (buttons.size - 1).coerceAtLeast(0)
    // The border width is a fraction of the content height; it is added on both sides before the
    // total is capped at maxHeight.
    val borderWidth = style.borderWidth * contentHeight
    val height = minOf(contentHeight + borderWidth * 2f, maxHeight)
    // Anchor point on the table minus anchor point on the dialog.
    val x = tableLeft + tableWidth * style.tableAnchorX - limitedWidth * style.dialogAnchorX
    // Example: all anchors at 0.5 center the dialog on the table; tableAnchorY 1 with
    // dialogAnchorY 0 puts its top edge at the table's bottom.
    val y = tableTop + tableHeight * style.tableAnchorY - height * style.dialogAnchorY
    // Corner radii are fractions of the dialog and button heights.
    val shape = percentageShape(height, style.radius)
    val buttonShape = percentageShape(buttonHeight, style.buttonRadius)
    // Font sizes are percentages of the message and button heights.
    val messageTextSize = percentFontSize(messageHeight, style.messageText.sizePercent)
    val buttonTextSize = percentFontSize(buttonHeight, style.buttonText.sizePercent)
    val outsideInteraction = remember { MutableInteractionSource() }
    val dialogInteraction = remember { MutableInteractionSource() }
    BasicAlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.fillMaxSize(),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A full-size layer behind the panel turns taps outside the panel into cancel.
            Box(Modifier.fillMaxSize().clickable(outsideInteraction, null, onClick = onCancel))
            Surface(
                modifier = Modifier.offset(x, y).size(limitedWidth, height).border(borderWidth, style.borderColor, shape).clickable(dialogInteraction, null, onClick = {}),
                shape = shape,
                color = style.background,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding, vertical = verticalPadding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(spacing),
                ) {
                    // The message is laid out only when it is non-blank, matching the height
                    // computed above.
                    if (hasMessage) CellText(message.orEmpty(), Modifier.fillMaxWidth().height(messageHeight), style.messageText, messageTextSize)
                    // Buttons stack in list order, each running its own handler.
                    buttons.forEach { (label, onClick) ->
                        Surface(
                            onClick = onClick,
                            modifier = Modifier.size(buttonWidth, buttonHeight),
                            shape = buttonShape,
                            color = style.buttonBackground,
                            border = BorderStroke(buttonHeight * style.buttonBorderWidth, style.buttonBorderColor),
                        ) { CellText(label.orEmpty(), Modifier.fillMaxSize(), style.buttonText, buttonTextSize) }
                    }
                }
            }
        }
    }
}

/**
 * Builds columns from "column" children in document order and drops any without a name. Type is
 * lowercased and defaults to "text"; precision is clamped to 0..8 (e.g. "12" gives 8) and defaults
 * to 0. A column is editable unless its editable attribute is "false" in any case, or it is an
 * index column.
 */
private fun parseColumns(element: XmlElement): List<UserTableColumn> =
    element.children.filter { it.type == "column" }.mapNotNull { column ->
        val name = column.attributes["name"].orEmpty().trim()
        if (name.isEmpty()) return@mapNotNull null
        UserTableColumn(
            name = name,
            type = column.attributes["type"].orEmpty().trim().lowercase().ifBlank { "text" },
            width = parsePercent(column.attributes["width"], 0f),
            slider = column.attributes["slider"].orEmpty().trim(),
            unit = column.attributes["unit"].orEmpty(),
            precision = column.attributes["precision"]?.toIntOrNull()?.coerceIn(0, 8) ?: 0,
            editable = column.attributes["editable"]?.equals("false", true) != true && column.attributes["type"].orEmpty().trim().lowercase() != "index",
        )
    }

/**
 * Reads only the first "dialogStyle" child; when there is none, or an attribute is missing, sizes
 * fall back to 0 and colors to transparent.
 */
private fun parseDialogStyle(element: XmlElement): UserTableDialogStyle {
    val attrs = element.children.firstOrNull { it.type == "dialogStyle" }?.attributes.orEmpty()
    return UserTableDialogStyle(
        width = parsePercent(attrs["width"], 0f),
        maxWidth = parsePercent(attrs["maxWidth"], 0f),
        maxHeight = parsePercent(attrs["maxHeight"], 0f),
        tableAnchorX = parsePercent(attrs["tableAnchorX"], 0f),
        tableAnchorY = parsePercent(attrs["tableAnchorY"], 0f),
        dialogAnchorX = parsePercent(attrs["dialogAnchorX"], 0f),
        dialogAnchorY = parsePercent(attrs["dialogAnchorY"], 0f),
        paddingX = parsePercent(attrs["paddingX"], 0f),
        paddingY = parsePercent(attrs["paddingY"], 0f),
        spacing = parsePercent(attrs["spacing"], 0f),
        radius = parsePercent(attrs["radius"], 0f),
        borderWidth = parsePercent(attrs["borderWidth"], 0f),
        borderColor = parseColor(attrs["borderColor"], Color.Transparent),
        background = parseColor(attrs["background"], Color.Transparent),
        messageHeight = parsePercent(attrs["messageHeight"], 0f),
        messageText = parseTextStyle(attrs["messageText"]),
        buttonWidth = parsePercent(attrs["buttonWidth"], 0f),
        buttonHeight = parsePercent(attrs["buttonHeight"], 0f),
        buttonRadius = parsePercent(attrs["buttonRadius"], 0f),
        buttonBorderWidth = parsePercent(attrs["buttonBorderWidth"], 0f),
        buttonBorderColor = parseColor(attrs["buttonBorderColor"], Color.Transparent),
        buttonBackground = parseColor(attrs["buttonBackground"], Color.Transparent),
        buttonText = parseTextStyle(attrs["buttonText"]),
    )
}

// Comma-separated: 1 font, 2 size %, 3 color, 4 opacity %, 5 horizontal align, 6 vertical align, 7 "no" disables wrapping.
private fun parseTextStyle(source: String?): UserTableTextStyle {
    // Fields are read by zero-based list index, so the first field is not read here and any
    // missing field takes its default.
    val values = source.orEmpty().split(',').map { it.trim() }
    // Without a color the text is transparent.
    val color = parseColor(values.getOrNull(3), Color.Transparent)
    // A missing opacity keeps the color's alpha. Example: "50" gives half of the color's alpha.
    val opacity = values.getOrNull(4)?.toFloatOrNull()?.let { (it / 100f).coerceIn(0f, 1f) } ?: 1f
    // Alignment words are lowercased, so matching ignores case.
    val horizontal = values.getOrNull(5).orEmpty().lowercase()
    val vertical = values.getOrNull(6).orEmpty().lowercase()
    // Size may carry a trailing "%" and defaults to 0. The same words set both line alignment and
    // box alignment: "right" with "bottom" gives TextAlign.Right and BottomEnd, and unknown words
    // center. "justify" only affects line alignment and leaves the box centered. Only "no" turns
    // wrapping off.
    return UserTableTextStyle(
        fontFamily = parseFontFamily(values.getOrNull(1)),
        sizePercent = values.getOrNull(2)?.removeSuffix("%")?.toFloatOrNull() ?: 0f,
        color = color.copy(alpha = color.alpha * opacity),
        textAlign = when (horizontal) {
            "left" -> TextAlign.Left
            "right" -> TextAlign.Right
            "justify" -> TextAlign.Justify
            else -> TextAlign.Center
        },
        contentAlignment = when {
            vertical == "top" && horizontal == "left" -> Alignment.TopStart
            vertical == "top" && horizontal == "right" -> Alignment.TopEnd
            vertical == "top" -> Alignment.TopCenter
            vertical == "bottom" && horizontal == "left" -> Alignment.BottomStart
            vertical == "bottom" && horizontal == "right" -> Alignment.BottomEnd
            vertical == "bottom" -> Alignment.BottomCenter
            // With no vertical match, left and right still choose the vertically centered side.
            horizontal == "left" -> Alignment.CenterStart
            horizontal == "right" -> Alignment.CenterEnd
            else -> Alignment.Center
        },
        softWrap = values.getOrNull(7)?.equals("no", ignoreCase = true) != true,
    )
}

/**
 * Converts a percentage of a height into a font size through pixels, so the size is tied to the
 * height. Example: 50 dp at 40 percent gives 20 dp, which is 20 sp at a font scale of 1.
 */
@Composable
internal fun percentFontSize(height: Dp, percent: Float) = with(LocalDensity.current) { (height.toPx() * percent / 100f).toSp() }

/**
 * Only generic families are available; anything else, null included, is sans serif.
 */
private fun parseFontFamily(source: String?) = when (source.orEmpty().trim().lowercase()) {
    "serif" -> FontFamily.Serif
    "monospace", "roboto mono" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.SansSerif
}

/**
 * A zero radius gives a plain rectangle instead of a rounded shape.
 */
private fun percentageShape(base: Dp, percent: Float): Shape = if (base * percent == 0.dp) RectangleShape else RoundedCornerShape(base * percent)

/**
 * Collects the current value of each slider-bound column as text, keyed by column name. The return
 * inside the inline associate leaves the whole function, so one uninitialized slider makes the
 * result null; with no bound columns the result is an empty map.
 */
private fun sliderValues(columns: List<UserTableColumn>): Map<String, String>? =
    columns.filter { it.slider.isNotBlank() }.associate { column ->
        val state = SliderStateStore.state(column.slider).value
        if (!state.initialized) return null
        column.name to state.value.toString()
    }

/**
 * A trailing "%" divides by 100, while a bare number is taken as the fraction itself: "25%" and
 * "0.25" both give 0.25, but "25" gives 25. Null or unparseable input gives the fallback.
 */
private fun parsePercent(source: String?, fallback: Float) =
    source?.trim()?.removeSuffix("%")?.toFloatOrNull()?.let { if (source.trim().endsWith("%")) it / 100f else it } ?: fallback

/**
 * Reads hex digits before the first comma, with an optional "#": six digits are opaque RGB, eight
 * are ARGB. Example: "#FF8000" becomes 0xFFFF8000. Any other length, or a parse failure, gives the
 * fallback.
 */
private fun parseColor(source: String?, fallback: Color): Color {
    val value = source?.substringBefore(',')?.trim()?.removePrefix("#") ?: return fallback
    return try { when (value.length) { 6 -> Color(0xFF000000L or value.toLong(16)); 8 -> Color(value.toLong(16)); else -> fallback } } catch (_: Exception) { fallback }
}

/**
 * A lookup that returns the key itself counts as missing, and the built-in text is used instead.
 */
private fun localized(key: String, fallback: String) = LanguageManager.get(key).takeIf { it != key } ?: fallback

/**
 * Removes the qualifier word, in any case, from the localized question to shorten it; text
 * containing neither word passes through unchanged.
 */
private fun compactDeleteQuestion(): String = localized("user_table_delete_question", "Удалить выбранную запись?")
    .replace("выбранную ", "", ignoreCase = true).replace("selected ", "", ignoreCase = true)

/**
 * Text columns show their raw value; number columns are formatted to the column's precision in the
 * default locale, with the unit appended. Example: "3.14159" with precision 2 and unit " km" gives
 * "3.14 km" where the locale uses a dot. A value that does not parse as a double is shown as is,
 * without the unit.
 */
internal fun formatValue(value: String?, column: UserTableColumn): String = when {
    value == null -> ""
    column.type != "number" -> value
    else -> value.toDoubleOrNull()?.let { String.format(Locale.getDefault(), "%.${column.precision}f", it) + column.unit } ?: value
}

/**
 * Blank input is returned as is, and input that does not parse is kept as typed rather than
 * dropped.
 */
internal fun formatNumericEditorValue(value: String, precision: Int): String =
    if (value.isBlank()) value else normalizeNumericValue(value, precision) ?: value

/**
 * Accepts a comma or a dot as separator, rounds half up to the precision, strips trailing zeros
 * and prints without an exponent. Examples: "2,345" at precision 2 gives "2.35"; "100" at
 * precision 0 gives "100" because toPlainString avoids "1E+2". Anything BigDecimal rejects, blank
 * included, gives null.
 */
internal fun normalizeNumericValue(value: String, precision: Int): String? = try {
    BigDecimal(value.trim().replace(',', '.'))
        .setScale(precision, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
} catch (_: NumberFormatException) { null }

/**
 * Accepts partial numbers while typing, such as "", "-", "1." or ",5", and rejects a second
 * separator or an exponent, such as "1.2.3" or "1e5".
 */
internal fun isNumericDraft(value: String) = value.isBlank() || value.matches(Regex("""[+-]?\d*(?:[.,]\d*)?"""))

/**
 * Moves focus to the next editable column, wrapping from the last to the first; with three
 * columns, Done in the third focuses the first. A name not in the list counts as the first, so
 * focus goes to the second, and a single column refocuses itself.
 */
internal fun requestNextFocus(column: String, columns: List<UserTableColumn>, requesters: Map<String, FocusRequester>) {
    if (columns.isEmpty()) return
    val index = columns.indexOfFirst { it.name == column }.coerceAtLeast(0)
    requesters[columns[(index + 1) % columns.size].name]?.requestFocus()
}
