/*
 * Renders an oscilloscope screen described by an XML element. It resolves the element's command
 * through CommandManager, registers the expected payload size with OscilloscopeDataManager, and
 * collects that manager's traces as Compose state. Frames are copied into a remembered snapshot
 * only while the named display is enabled, so disabling it freezes the picture. A Canvas draws a
 * grid, then each trace decoded from little-endian 16-bit samples as a polyline scaled to yMax,
 * and child elements are hosted on top. Private helpers turn the colour, background, border and
 * radius attributes into drawing values.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.example.autonica.commands.CommandManager
import com.example.autonica.protocol.OscilloscopeDataManager
import com.example.autonica.protocol.OscilloscopeSettingsManager
import com.example.autonica.ui.XmlElementHost
import com.example.autonica.xml.XmlElement

@Composable
fun OscilloscopeElement(
    element: XmlElement,
    modifier: Modifier,
    onNavigate: (String) -> Unit
) {
    val commandName = element.attributes["command"]?.trim().orEmpty()
    val oscilloscopeName = element.attributes["name"]?.trim().orEmpty()
    val isDisplayEnabled = OscilloscopeDisplayState.isEnabled(oscilloscopeName)
    val command = CommandManager.getCommand(commandName)
    val traces by OscilloscopeDataManager.traces.collectAsState()
    // Traces are keyed first by command and then by trace index; an unknown or empty command
    // yields an empty map, so nothing is plotted.
    val liveTraces = if (command == null) emptyMap() else traces[command].orEmpty()
    // Keeps the last shown frames while the display is disabled.
    val frozenTraces = remember(command) { mutableStateOf(liveTraces) }
    // The effect restarts whenever the live map or the enabled flag changes. While the display is
    // disabled it copies nothing, so the snapshot holds. Re-enabling copies the newest frame at
    // once.
    LaunchedEffect(liveTraces, isDisplayEnabled) {
        if (isDisplayEnabled) frozenTraces.value = liveTraces
    }
    // Each sample takes two bytes, so sampleCount 512 registers a 1024-byte payload. A missing or
    // non-numeric sampleCount skips registration entirely.
    val sampleCount = element.attributes["sampleCount"]?.trim()?.toIntOrNull()?.coerceAtLeast(1)
    val payloadSize = sampleCount?.let { it * 2 }
    LaunchedEffect(command, payloadSize) {
        if (command != null && payloadSize != null) OscilloscopeDataManager.registerOscilloscope(command, payloadSize)
    }

    // Grid counts are numbers of cells, not lines; the defaults give a 10 by 8 grid.
    val gridXCount = element.attributes["gridX"]?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 10
    val gridYCount = element.attributes["gridY"]?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 8
    val gridColor = parseOscColor(element.attributes["gridColor"], Color(0xFF404040))
    val gridBoldColor = parseOscColor(element.attributes["gridBoldColor"], Color(0xFF707070))
    val gridWidth = element.attributes["gridWidth"]?.trim()?.toFloatOrNull()?.coerceAtLeast(0.5f) ?: 1f
    // The bold width is never thinner than the normal grid width.
    val gridBoldWidth = element.attributes["gridBoldWidth"]?.trim()?.toFloatOrNull()?.coerceAtLeast(gridWidth) ?: 2f
    val traceWidth = element.attributes["traceWidth"]?.trim()?.toFloatOrNull()?.coerceAtLeast(0.5f) ?: 2f
    // Only "true" or "false" in any case is accepted; anything else shows the centre lines.
    val showCenter = element.attributes["showCenter"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: true
    // Non-positive values fall back to 4095, which also keeps the division when normalizing
    // samples away from zero.
    val yMax = (element.attributes["yMax"]?.trim()?.toFloatOrNull()?.takeIf { it > 0f } ?: 4095f)
    val background = parseOscBackground(element.attributes["background"] ?: "#202020,100,0")
    val border = parseOscBorder(element.attributes["border"] ?: "0")
    val radiusPercent = parseOscPercent(element.attributes["radius"])
    // The radius is a percent of the element's smaller side, which CornerSize takes up to 100.
    val shape = RoundedCornerShape(CornerSize(radiusPercent.coerceAtMost(100f)))

    Box(
        modifier
            .background(background, shape)
            .border(border.width.dp, border.color, shape)
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The border width is converted to pixels so the outermost lines and the traces stay
            // inside the border.
            val borderPx = border.width.dp.toPx()
            val cellW = size.width / gridXCount.toFloat()
            val cellH = size.height / gridYCount.toFloat()
            // The inclusive range draws gridXCount + 1 lines, including both edges. The centre
            // line is bold only for an even count; with 10 cells that is index 5.
            for (index in 0..gridXCount) {
                val isCenter = showCenter && gridXCount % 2 == 0 && index == gridXCount / 2
                val width = if (isCenter) gridBoldWidth else gridWidth
                val x = index.toFloat() * cellW
                drawLine(
                    color = if (isCenter) gridBoldColor else gridColor,
                    start = Offset(x = x, y = 0f),
                    end = Offset(x = x, y = size.height),
                    strokeWidth = width
                )
            }
            for (index in 0..gridYCount) {
                val isCenter = showCenter && gridYCount % 2 == 0 && index == gridYCount / 2
                val width = if (isCenter) gridBoldWidth else gridWidth
                // The top and bottom lines are inset by the border plus half the stroke, so they
                // are not half clipped. The inset is capped at half the height for very small
                // views.
                val minGridY = (borderPx + width / 2f).coerceAtMost(size.height / 2f)
                val y = when (index) {
                    0 -> minGridY
                    gridYCount -> size.height - minGridY
                    else -> index.toFloat() * cellH
                }
                drawLine(
                    color = if (isCenter) gridBoldColor else gridColor,
                    start = Offset(x = 0f, y = y),
                    end = Offset(x = size.width, y = y),
                    strokeWidth = width
                )
            }

            // Sorting by trace index draws higher indices last, so they sit on top of lower ones.
            frozenTraces.value.toSortedMap().forEach { (traceIndex, trace) ->
                val samples = decodeInt16Le(trace.data, null)
                if (samples.size < 2) return@forEach
                val path = Path()
                // The first sample lands at the left edge and the last at the right; with 3
                // samples, x is 0, width / 2 and width.
                val denominator = (samples.size - 1).coerceAtLeast(1).toFloat()
                val minY = (borderPx + traceWidth / 2f).coerceAtMost(size.height / 2f)
                val maxY = size.height - minY
                samples.forEachIndexed { sampleIndex, sample ->
                    val x = size.width * sampleIndex.toFloat() / denominator
                    // Samples are clamped to 0..yMax, so negative values sit on the bottom. With
                    // yMax 4095, sample 2048 gives about 0.5, near mid-height, because canvas y
                    // grows downward.
                    val normalized = sample.coerceIn(0f, yMax) / yMax
                    val y = (size.height * (1f - normalized)).coerceIn(minY, maxY)
                    if (sampleIndex == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(
                    path,
                    color = OscilloscopeSettingsManager.color(traceIndex),
                    style = Stroke(width = traceWidth)
                )
            }
        }
        // Children are drawn over the plot, each filling the whole box.
        element.children.forEach { XmlElementHost(it, Modifier.fillMaxSize(), onNavigate) }
    }
}

// Decodes little-endian signed 16-bit samples.
private fun decodeInt16Le(source: ByteArray, sampleCount: Int?): FloatArray {
    // An odd trailing byte is ignored, and a given sampleCount can only shorten the result.
    val count = (source.size / 2).let { if (sampleCount == null) it else minOf(sampleCount, it) }
    return FloatArray(count) { index ->
        val offset = index * 2
        // Masking undoes the sign extension of Byte. Bytes 0xFF, 0x7F give 32767, and bytes 0x00,
        // 0x80 give -32768.
        val lo = source[offset].toInt() and 0xFF
        val hi = source[offset + 1].toInt() and 0xFF
        ((hi shl 8) or lo).toShort().toFloat()
    }
}

private fun parseOscColor(source: String?, defaultColor: Color): Color {
    // Only the text before the first comma is the colour, so "#202020,100,0" yields #202020.
    val text = source?.trim()?.substringBefore(",")?.trim() ?: return defaultColor
    // "0" or an empty value means transparent, not the default colour.
    if (text == "0" || text.isEmpty()) return Color.Transparent
    return try {
        val hex = text.removePrefix("#")
        when (hex.length) {
            // Six hex digits get full alpha and eight are read as AARRGGBB. Invalid hex throws and
            // falls back to the default.
            6 -> Color(hex.toLong(16) or 0xFF000000)
            8 -> Color(hex.toLong(16))
            else -> defaultColor
        }
    } catch (_: Exception) {
        defaultColor
    }
}

private fun parseOscBackground(source: String): Color {
    val parts = source.split(",")
    val color = parseOscColor(parts.getOrNull(0), Color.Transparent)
    // The percent scales the colour's own alpha, so "#202020,50" is half opaque. Fields after the
    // second are ignored.
    val alpha = parts.getOrNull(1)?.trim()?.toFloatOrNull()?.coerceIn(0f, 100f) ?: 100f
    return color.copy(alpha = color.alpha * alpha / 100f)
}

private fun parseOscBorder(source: String): OscBorder {
    val text = source.trim()
    if (text == "0" || text.isEmpty()) return OscBorder(0f, Color.Transparent)
    // The width comes first and the colour is the last whitespace token, so "2px #FF0000" gives
    // width 2 in red. A lone "2" is also read as the colour and ends up transparent.
    val parts = text.split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    return OscBorder(width, parseOscColor(parts.lastOrNull(), Color.Transparent))
}

/**
 * The percent sign is optional, and a missing or negative value gives 0, which means square
 * corners.
 */
private fun parseOscPercent(source: String?): Float = source?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f
