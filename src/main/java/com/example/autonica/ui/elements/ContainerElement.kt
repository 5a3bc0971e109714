/*
 * Renders an XML-described container by reading its attributes into a layout mode, padding,
 * spacing, grid size, background, border and corner radius, then placing its children in one of
 * four ways: a row, a column, a grid, or a free layout that may scroll vertically. Each arranging
 * helper computes absolute offsets and sizes in Dp from the measured container size and hands
 * every child to ElementRegistry.Render inside a sized box. The free layout without scrolling, and
 * any unknown layout value, instead pass every child to XmlElementHost at full size. The private
 * parsers turn percent, color, background and border strings into numbers and Colors, falling back
 * to zero, transparent or black on missing or unparsable input.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.example.autonica.ui.ElementRegistry
import com.example.autonica.ui.LocalXmlCurrentElementHeight
import com.example.autonica.ui.LocalXmlParentHeight
import com.example.autonica.ui.UiSelectionState
import com.example.autonica.ui.XmlElementHost
import com.example.autonica.ui.normalizedXmlElementDimension
import com.example.autonica.xml.XmlElement

/**
 * Entry point for a container element; attributes are read once per composition, and the measured
 * size from BoxWithConstraints drives every layout branch.
 */
@Composable
fun ContainerElement(
    element: XmlElement,
    modifier: Modifier,
    onNavigate: (String) -> Unit
) {
    val uiGroup = element.attributes["uiGroup"]?.trim().orEmpty()
    val uiValue = element.attributes["uiValue"]?.trim().orEmpty()
    // A container bound to a selection group is only shown while its value is the selected one
    if (uiGroup.isNotEmpty() && uiValue.isNotEmpty()) {
        // collectAsState subscribes to the group's selection, so the container reappears or
        // disappears on recomposition when that selection changes.
        val selectedValue = UiSelectionState.state(uiGroup).collectAsState().value
        if (selectedValue != uiValue) {
            return
        }
    }
    // A missing layout attribute means "free"; the value is lowercased, so "Row" and "row" behave
    // the same.
    val layout = element.attributes["layout"]?.trim()?.lowercase() ?: "free"
    val scrollMode = element.attributes["scroll"]?.trim().orEmpty()
    // Scrolling is honoured only in the free layout; a scroll attribute on a row, column or grid
    // is ignored.
    val shouldScroll = layout == "free" && scrollMode.equals("vertical", ignoreCase = true)
    // A missing or non-numeric rows or columns value becomes 0, which the grid treats as "derive
    // automatically".
    val rows = element.attributes["rows"]?.trim()?.toIntOrNull() ?: 0
    val cols = element.attributes["columns"]?.trim()?.toIntOrNull() ?: 0
    val paddingPercent = parseContainerPercent(element.attributes["padding"])
    val spacingPercent = parseContainerPercent(element.attributes["spacing"])
    // A missing background or border defaults to "0", which the parsers map to transparent or no
    // border.
    val bg = parseContainerBackground(element.attributes["background"] ?: "0")
    val borderData = parseContainerBorder(element.attributes["border"] ?: "0")

    BoxWithConstraints(modifier = modifier) {
        val density = androidx.compose.ui.platform.LocalDensity.current
        val containerWidth = maxWidth
        val containerHeight = maxHeight
        // Corner radius is given as a fraction of the container height
        val radiusPercent = parseContainerPercentValue(element.attributes["radius"])
        // Example: a 200dp tall container with radius "10" gives 0.1 * 200dp = 20dp corners.
        val cornerRadius = density.run { (maxHeight.toPx() * radiusPercent).toDp() }
        val shape = RoundedCornerShape(cornerRadius)
        // Descendants can read this container's available height through LocalXmlParentHeight.
        CompositionLocalProvider(LocalXmlParentHeight provides maxHeight) {
            // Background and border share the same rounded shape, so both follow the computed
            // corner radius.
            BoxWithConstraints(
                modifier = Modifier
                .fillMaxSize()
                .background(bg, shape)
                .border(borderData.width.dp, borderData.color, shape)
        ) {
            val children = element.children

            when (layout) {
                "row" -> {
                    renderContainerRow(
                        items = children,
                        width = maxWidth,
                        height = maxHeight,
                        paddingPercent = paddingPercent,
                        spacingPercent = spacingPercent,
                        onNavigate = onNavigate
                    )
                }
                "column" -> {
                    renderContainerColumn(
                        items = children,
                        width = maxWidth,
                        height = maxHeight,
                        paddingPercent = paddingPercent,
                        spacingPercent = spacingPercent,
                        onNavigate = onNavigate
                    )
                }
                "grid" -> {
                    renderContainerGrid(
                        items = children,
                        width = maxWidth,
                        height = maxHeight,
                        rows = rows,
                        columns = cols,
                        paddingPercent = paddingPercent,
                        spacingPercent = spacingPercent,
                        onNavigate = onNavigate
                    )
                }
                "free" -> {
                    if (shouldScroll) {
                        // The scrolling path uses the outer box's width and height captured before
                        // the inner box, not the inner box's constraints.
                        renderScrollableContainerFree(
                            items = children,
                            width = containerWidth,
                            height = containerHeight,
                            onNavigate = onNavigate
                        )
                    } else {
                        // Children are stacked at full size, and any placement within the
                        // container is left to XmlElementHost.
                        children.forEach { child ->
                            XmlElementHost(
                                element = child,
                                modifier = Modifier.fillMaxSize(),
                                onNavigate = onNavigate
                            )
                        }
                    }
                }
                else -> {
                    // Any unrecognised layout value falls back to the same full-size stacking as
                    // the non-scrolling free layout.
                    children.forEach { child ->
                        XmlElementHost(
                            element = child,
                            modifier = Modifier.fillMaxSize(),
                            onNavigate = onNavigate
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * Lays children out at absolute fractional positions inside a column that is taller than the
 * viewport and scrolls vertically.
 */
@Composable
private fun renderScrollableContainerFree(
    items: List<XmlElement>,
    width: Dp,
    height: Dp,
    onNavigate: (String) -> Unit
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Content extends to the lowest child edge, but never less than the visible height
    val contentHeight = height * (items.maxOfOrNull { it.y + it.height }?.coerceAtLeast(1f) ?: 1f)
    val scrollState = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
        Box(modifier = Modifier.size(width, contentHeight)) {
            items.forEach { element ->
                val elementWidth = width * element.width
                val elementHeight = height * element.height
                val safeWidth = normalizedXmlElementDimension(elementWidth, width, density)
                // The height is normalized against the full content height rather than the
                // viewport height.
                val safeHeight = normalizedXmlElementDimension(elementHeight, contentHeight, density)
                val absoluteModifier = Modifier
                    .offset(x = width * element.x, y = height * element.y)
                    .size(elementWidth, elementHeight)
                CompositionLocalProvider(LocalXmlCurrentElementHeight provides height) {
                    ElementRegistry.Render(
                        element = element,
                        modifier = absoluteModifier,
                        elementWidth = safeWidth,
                        elementHeight = safeHeight,
                        onNavigate = onNavigate
                    )
                }
            }
        }
    }
}

/**
 * Places children side by side with equal vertical padding, sharing the width left after padding
 * and gaps among children that have no explicit width.
 */
@Composable
private fun renderContainerRow(
    items: List<XmlElement>,
    width: Dp,
    height: Dp,
    paddingPercent: Float,
    spacingPercent: Float,
    onNavigate: (String) -> Unit
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val count = items.size
    if (count == 0) return
    // Horizontal padding scales with width and vertical padding with height; the gap between
    // children scales with width.
    val pad = width * paddingPercent
    val vpad = height * paddingPercent
    val spacing = width * spacingPercent
    val totalSpacing = spacing * (count - 1)
    // Example: width 300dp, padding 5% and spacing 2% with three children gives 15dp per side and
    // two 6dp gaps, so 300 - 30 - 12 = 258dp remain.
    val availableWidth = width - (pad * 2) - totalSpacing
    // Children with a "width" attribute keep it; the rest share the remaining space
    val explicitWidths = items.map { element ->
        element.attributes["width"]?.takeIf { it.isNotBlank() }?.let { element.width * width }
    }
    val explicitTotal = explicitWidths.filterNotNull().fold(0.dp) { acc, value -> acc + value }
    val autoCount = explicitWidths.count { it == null }
    // Continuing the example, if one child declares width 0.3 (90dp), the other two each get (258
    // - 90) / 2 = 84dp; if every child is explicit, autoWidth stays 0dp.
    val autoWidth = if (autoCount > 0) (availableWidth - explicitTotal) / autoCount else 0.dp
    val containerHeight = height - (vpad * 2)
    items.forEachIndexed { index, element ->
        val elementWidth = explicitWidths[index] ?: autoWidth
        val safeWidth = normalizedXmlElementDimension(elementWidth, width, density)
        val safeHeight = normalizedXmlElementDimension(containerHeight, height, density)
        // Each offset adds padding, one gap per earlier child and every earlier child's width; in
        // the example the third child starts at 15 + 12 + 90 + 84 = 201dp.
        val offsetX = pad + (index * spacing) + explicitWidths.take(index).fold(0.dp) { acc, value -> acc + (value ?: autoWidth) }
        val absoluteModifier = Modifier
            .offset(x = offsetX, y = vpad)
            .size(elementWidth, containerHeight)
        Box(modifier = absoluteModifier) {
            ElementRegistry.Render(
                element = element,
                modifier = Modifier.fillMaxSize(),
                elementWidth = safeWidth,
                elementHeight = safeHeight,
                onNavigate = onNavigate
            )
        }
    }
}

/**
 * Mirrors the row layout on the vertical axis: children are stacked top to bottom, sharing the
 * height left after padding and gaps among those without an explicit height.
 */
@Composable
private fun renderContainerColumn(
    items: List<XmlElement>,
    width: Dp,
    height: Dp,
    paddingPercent: Float,
    spacingPercent: Float,
    onNavigate: (String) -> Unit
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val count = items.size
    if (count == 0) return
    val pad = width * paddingPercent
    val vpad = height * paddingPercent
    // Unlike the row layout, the gap between children scales with height here, while horizontal
    // padding still scales with width.
    val spacing = height * spacingPercent
    val totalSpacing = spacing * (count - 1)
    val availableHeight = height - (vpad * 2) - totalSpacing
    // Children with a "height" attribute keep it; the rest share the remaining space
    val explicitHeights = items.map { element ->
        element.attributes["height"]?.takeIf { it.isNotBlank() }?.let { element.height * height }
    }
    val explicitTotal = explicitHeights.filterNotNull().fold(0.dp) { acc, value -> acc + value }
    val autoCount = explicitHeights.count { it == null }
    val autoHeight = if (autoCount > 0) (availableHeight - explicitTotal) / autoCount else 0.dp
    val containerWidth = width - (pad * 2)
    items.forEachIndexed { index, element ->
        val elementHeight = explicitHeights[index] ?: autoHeight
        val safeWidth = normalizedXmlElementDimension(containerWidth, width, density)
        val safeHeight = normalizedXmlElementDimension(elementHeight, height, density)
        // Each top offset sums vertical padding, earlier gaps and every earlier child's height, so
        // a child's position depends on all the children before it.
        val offsetY = vpad + (index * spacing) + explicitHeights.take(index).fold(0.dp) { acc, value -> acc + (value ?: autoHeight) }
        val absoluteModifier = Modifier
            .offset(x = pad, y = offsetY)
            .size(containerWidth, elementHeight)
        Box(modifier = absoluteModifier) {
            ElementRegistry.Render(
                element = element,
                modifier = Modifier.fillMaxSize(),
                elementWidth = safeWidth,
                elementHeight = safeHeight,
                onNavigate = onNavigate
            )
        }
    }
}

/**
 * Places children in equal-sized cells filled row by row, with gaps scaled separately on each
 * axis.
 */
@Composable
private fun renderContainerGrid(
    items: List<XmlElement>,
    width: Dp,
    height: Dp,
    rows: Int,
    columns: Int,
    paddingPercent: Float,
    spacingPercent: Float,
    onNavigate: (String) -> Unit
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val count = items.size
    if (count == 0) return
    val col = if (columns > 0) columns else 1
    // With columns unset there is one column; with rows unset the count is rounded up, so 7
    // children in 3 columns need (7 + 2) / 3 = 3 rows.
    val row = if (rows > 0) rows else ((count + col - 1) / col)
    if (row <= 0 || col <= 0) return
    val pad = width * paddingPercent
    val vpad = height * paddingPercent
    val spacing = width * spacingPercent
    val vspacing = height * spacingPercent
    val availableWidth = width - (pad * 2) - (spacing * (col - 1))
    val availableHeight = height - (vpad * 2) - (vspacing * (row - 1))
    // Example: width 300dp, no padding and 2% spacing across 3 columns leaves 300 - 12 = 288dp, so
    // each cell is 96dp wide.
    val cellWidth = availableWidth / col
    val cellHeight = availableHeight / row
    val safeCellWidth = normalizedXmlElementDimension(cellWidth, width, density)
    val safeCellHeight = normalizedXmlElementDimension(cellHeight, height, density)
    items.forEachIndexed { index, element ->
        // Children beyond the grid's capacity are not rendered
        if (index >= row * col) return@forEachIndexed
        // Row-major order: index 5 in 3 columns lands in row 1, column 2, at x = (96 + 6) * 2 =
        // 204dp in the example above.
        val rowIndex = index / col
        val colIndex = index % col
        val cellModifier = Modifier
            .offset(
                x = (cellWidth + spacing) * colIndex + pad,
                y = (cellHeight + vspacing) * rowIndex + vpad
            )
            .size(cellWidth, cellHeight)
        Box(modifier = cellModifier) {
            ElementRegistry.Render(
                element = element,
                modifier = Modifier.fillMaxSize(),
                elementWidth = safeCellWidth,
                elementHeight = safeCellHeight,
                onNavigate = onNavigate
            )
        }
    }
}

/**
 * Turns a percent string into a fraction, with or without a trailing "%": "12.5%" and "12.5" both
 * give 0.125, and blank or unparsable input gives 0; values are not clamped, so "150" gives 1.5.
 */
private fun parseContainerPercent(raw: String?): Float {
    if (raw.isNullOrBlank()) return 0f
    val clean = raw.trim().removeSuffix("%")
    return clean.toFloatOrNull()?.div(100f) ?: 0f
}

// Format: "<width>[px] <style> <color>"
private fun parseContainerBorder(raw: String): ContainerBorderData {
    val trimmed = raw.trim()
    // Both "0" and blank input mean no border: zero width and a transparent color.
    if (trimmed == "0" || raw.isBlank()) return ContainerBorderData(0f, Color.Transparent)
    val parts = trimmed.split(Regex("\\s+"))
    // Only the first and third whitespace-separated tokens are read, so the style token has no
    // effect; an unparsable width becomes 0 and a missing color becomes black at full opacity.
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parts.getOrNull(2) ?: "#000000"
    return ContainerBorderData(width, parseContainerColor(color, 100f))
}

// Format: "<color>[,<opacity percent>]"
private fun parseContainerBackground(raw: String): Color {
    val trimmed = raw.trim()
    if (trimmed == "0" || raw.isBlank()) return Color.Transparent
    // The raw string is split on commas and each part is trimmed, so "#336699, 50" yields half
    // opacity; a missing or unparsable opacity means 100.
    val parts = raw.split(",")
    val colorRaw = parts.getOrNull(0)?.trim() ?: "#000000"
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseContainerColor(colorRaw, opacity)
}

// Accepts RRGGBB or AARRGGBB; anything else yields black
private fun parseContainerColor(raw: String, opacity: Float): Color {
    val hex = raw.removePrefix("#").trim()
    // Opacity is clamped to 0–100 before scaling to 0–1, so a value of 150 acts as fully opaque.
    var alpha = opacity.coerceIn(0f, 100f) / 100f
    var r = 0
    var g = 0
    var b = 0
    if (hex.length == 6) {
        // A pair that is not valid hex leaves that channel at 0.
        r = hex.substring(0, 2).toIntOrNull(16) ?: 0
        g = hex.substring(2, 4).toIntOrNull(16) ?: 0
        b = hex.substring(4, 6).toIntOrNull(16) ?: 0
    } else if (hex.length == 8) {
        // In eight-digit form the leading pair multiplies the opacity: "80" (128) at opacity 100
        // gives an alpha of about 0.5; an unparsable alpha pair counts as fully opaque.
        val a = hex.substring(0, 2).toIntOrNull(16) ?: 255
        alpha *= a / 255f
        r = hex.substring(2, 4).toIntOrNull(16) ?: 0
        g = hex.substring(4, 6).toIntOrNull(16) ?: 0
        b = hex.substring(6, 8).toIntOrNull(16) ?: 0
    }
    // Any other hex length keeps all channels at 0 but still uses the clamped opacity as alpha.
    return Color(r / 255f, g / 255f, b / 255f, alpha)
}

/**
 * Applies the same percent-to-fraction rules, here used for the corner radius: "25%" gives 0.25 of
 * the container height.
 */
private fun parseContainerPercentValue(raw: String?): Float {
    if (raw.isNullOrBlank()) return 0f
    val clean = raw.trim().removeSuffix("%")
    return clean.toFloatOrNull()?.div(100f) ?: 0f
}
