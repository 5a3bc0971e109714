/*
 * Shows a running clock whose value comes from VideoTimerManager and whose style comes from string
 * attributes of an XmlElement. The composable collects three flows, and a LaunchedEffect either
 * freezes the display at elapsedMs or, while the timer runs, recomputes it every 100 ms from
 * startedAtMs. The text, background and border attributes each go through a small parser that
 * falls back to defaults on missing or malformed fields, and all three share parseTimerColor. Font
 * size and corner radius are percentages of the box height measured by BoxWithConstraints.
 */
package com.example.autonica.ui.elements

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.autonica.media.VideoTimerManager
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun VideoTimerElement(
    element: XmlElement,
    modifier: Modifier
) {
    val running by VideoTimerManager.running.collectAsState()
    val startedAtMs by VideoTimerManager.startedAtMs.collectAsState()
    val elapsedMs by VideoTimerManager.elapsedMs.collectAsState()
    // Only the effect writes this local state, and Text reads it, so each tick changes just the
    // shown time.
    val displayedMs = remember { mutableLongStateOf(0L) }

    // The effect is keyed on all three values, so any change cancels the loop and starts over. For
    // example, stopping sets running to false, and the new run shows the final elapsedMs.
    LaunchedEffect(running, startedAtMs, elapsedMs) {
        if (!running) {
            displayedMs.longValue = elapsedMs
            return@LaunchedEffect
        }
        // Tick the displayed time while the timer runs
        while (true) {
            // startedAtMs is subtracted from elapsedRealtime, so it must come from that same
            // clock. The coerce call shows zero if the start lies in the future.
            displayedMs.longValue = (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
            delay(100)
        }
    }

    // The first field, the font, is never read by parseTimerText, and Text always uses
    // FontFamily.Default.
    val textData = parseTimerText(element.attributes["text"] ?: "Roboto,65%,#FFFFFF,100,center,center")
    val backgroundColor = parseTimerBackground(element.attributes["background"] ?: "0")
    val border = parseTimerBorder(element.attributes["border"] ?: "0")

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val heightPx = with(density) { maxHeight.toPx() }
        // The radius is a percentage of the height. For example, "20%" on a 50 px tall box gives a
        // 10 px corner.
        val radiusPct = element.attributes["radius"]?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
        val shape = RoundedCornerShape(with(density) { ((heightPx * radiusPct) / 100f).toDp() })
        // For example, 65% of a 100 px height gives a 65 px font, which is converted to sp.
        val fontSize = with(density) { ((heightPx * textData.sizePercent) / 100f).toSp() }
        val contentAlignment = timerAlignment(textData.horizontal, textData.vertical)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor, shape)
                .border(border.width.dp, border.color, shape),
            contentAlignment = contentAlignment
        ) {
            Text(
                text = formatTimer(displayedMs.longValue),
                color = textData.color,
                fontSize = fontSize,
                fontFamily = FontFamily.Default,
                textAlign = timerTextAlign(textData.horizontal)
            )
        }
    }
}

/**
 * The time is cut down to whole seconds. For example, 3,725,400 ms becomes 3725 s, which formats
 * as "01:02:05". Hours do not wrap at 24, and the hour field widens past 99.
 */
private fun formatTimer(elapsedMs: Long): String {
    val totalSeconds = elapsedMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
}

// Format: font,size%,color,opacity,horizontal,vertical
private fun parseTimerText(source: String): TimerTextData {
    val parts = source.split(",")
    // Each field falls back on its own. For example, "Roboto,abc" gives a size of 65 while the
    // later fields take their defaults.
    val sizePercent = parts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 65f
    val colorValue = parts.getOrNull(2)?.trim() ?: "#FFFFFF"
    val opacity = parts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f
    return TimerTextData(
        sizePercent = sizePercent,
        color = parseTimerColor(colorValue, opacity),
        horizontal = parts.getOrNull(4)?.trim()?.lowercase(Locale.ROOT) ?: "center",
        vertical = parts.getOrNull(5)?.trim()?.lowercase(Locale.ROOT) ?: "center"
    )
}

private fun parseTimerBackground(source: String): Color {
    // A blank value or "0" means no background at all.
    if (source.isBlank() || source.trim() == "0") return Color.Transparent
    val parts = source.split(",")
    val colorValue = parts.getOrNull(0)?.trim() ?: "#000000"
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseTimerColor(colorValue, opacity)
}

private fun parseTimerBorder(source: String): TimerBorder {
    if (source.isBlank() || source.trim() == "0") return TimerBorder(0f, Color.Transparent)
    // Tokens are split on whitespace, as in "2px solid #FF0000". The second token is skipped, the
    // colour always has full opacity, and the width is used as dp even though it carries a px
    // suffix.
    val parts = source.trim().split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseTimerColor(parts.getOrNull(2) ?: "#000000", 100f)
    return TimerBorder(width, color)
}

// Accepts RRGGBB or AARRGGBB; any other length yields black
private fun parseTimerColor(color: String, opacity: Float): Color {
    val hex = color.removePrefix("#").trim()
    // Opacity is a percentage clamped to 0..100. With eight hex digits, the hex alpha multiplies
    // it: 50 with "80" (128/255) gives about 0.25.
    var alpha = opacity.coerceIn(0f, 100f) / 100f
    var red = 0
    var green = 0
    var blue = 0
    if (hex.length == 6) {
        red = hex.substring(0, 2).toIntOrNull(16) ?: 0
        green = hex.substring(2, 4).toIntOrNull(16) ?: 0
        blue = hex.substring(4, 6).toIntOrNull(16) ?: 0
    } else if (hex.length == 8) {
        alpha *= (hex.substring(0, 2).toIntOrNull(16) ?: 255) / 255f
        red = hex.substring(2, 4).toIntOrNull(16) ?: 0
        green = hex.substring(4, 6).toIntOrNull(16) ?: 0
        blue = hex.substring(6, 8).toIntOrNull(16) ?: 0
    }
    // Any pair that fails to parse becomes a zero channel.
    return Color(red / 255f, green / 255f, blue / 255f, alpha)
}

/**
 * The vertical value picks the row and the horizontal value picks the column, and unknown values
 * fall to center.
 */
private fun timerAlignment(horizontal: String, vertical: String): Alignment = when (vertical) {
    "top" -> when (horizontal) {
        "left", "start" -> Alignment.TopStart
        "right", "end" -> Alignment.TopEnd
        else -> Alignment.TopCenter
    }
    "bottom" -> when (horizontal) {
        "left", "start" -> Alignment.BottomStart
        "right", "end" -> Alignment.BottomEnd
        else -> Alignment.BottomCenter
    }
    else -> when (horizontal) {
        "left", "start" -> Alignment.CenterStart
        "right", "end" -> Alignment.CenterEnd
        else -> Alignment.Center
    }
}

/**
 * This matches the horizontal choice in timerAlignment, so the text lines align the same way as
 * the box.
 */
private fun timerTextAlign(horizontal: String): TextAlign = when (horizontal) {
    "right", "end" -> TextAlign.End
    "left", "start" -> TextAlign.Start
    else -> TextAlign.Center
}
