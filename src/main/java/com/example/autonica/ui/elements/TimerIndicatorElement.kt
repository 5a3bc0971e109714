/*
 * Draws an elapsed-time readout over a full-size area, taking its placement and style from an
 * XmlElement's attributes. The composable splits a comma-separated "text" spec into font, size
 * factor, color and alignment. It turns the x, y, width and height percentages into a box within
 * the incoming constraints, and it sizes the font from that box's height. Private helpers format
 * milliseconds as MM:SS or HH:MM:SS, and they fall back to defaults on malformed input.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.times
import com.example.autonica.xml.XmlElement
import java.util.Locale

@Composable
fun TimerIndicatorOverlay(
    element: XmlElement,
    elapsedMs: Long,
    modifier: Modifier = Modifier
) {
    // Text spec: font,size%,color,opacity,horizontal,vertical
    val textSpec = element.attributes["text"] ?: "Roboto,65%,#FFFFFF,100,center,center"
    // Fields are positional, and a missing or unparsable one takes its default, so
    // "Arial,,#FF0000" gives Arial, 65%, red, full opacity, centered.
    val textParts = textSpec.split(",")
    val fontFamily = parseTimerFontFamily(textParts.getOrNull(0)?.trim().orEmpty().ifBlank { "Roboto" })
    // Percent of the timer box's height, not of the screen, and the % sign is optional.
    val fontSizeFactor = textParts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 65f
    val color = parseTimerColor(textParts.getOrNull(2)?.trim() ?: "#FFFFFF", textParts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f)
    val horizontal = textParts.getOrNull(4)?.trim()?.lowercase().orEmpty().ifBlank { "center" }
    val vertical = textParts.getOrNull(5)?.trim()?.lowercase().orEmpty().ifBlank { "center" }
    val textAlign = when (horizontal) {
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        else -> TextAlign.Center
    }
    // Vertical values other than top or bottom, blanks included, map to the middle row, and
    // horizontal then picks start, end or center within it.
    val contentAlignment = when {
        vertical == "top" && horizontal == "left" -> Alignment.TopStart
        vertical == "top" && horizontal == "right" -> Alignment.TopEnd
        vertical == "top" -> Alignment.TopCenter
        vertical == "bottom" && horizontal == "left" -> Alignment.BottomStart
        vertical == "bottom" && horizontal == "right" -> Alignment.BottomEnd
        vertical == "bottom" -> Alignment.BottomCenter
        horizontal == "left" -> Alignment.CenterStart
        horizontal == "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }

    // clipToBounds stops an offset or oversized box from drawing outside the overlay.
    BoxWithConstraints(modifier = modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val maxW = maxWidth
        val maxH = maxHeight
        // The defaults put the box at the left edge, from 75% down to the bottom, at full width
        // and a quarter of the height. Percents are not clamped, so values over 100 reach past the
        // bounds and get clipped.
        val x = parseTimerPercent(element.attributes["x"], 0f) * maxW
        val y = parseTimerPercent(element.attributes["y"], 75f) * maxH
        val w = maxW * parseTimerPercent(element.attributes["width"], 100f)
        val h = maxH * parseTimerPercent(element.attributes["height"], 25f)
        // Pixels go through toSp, so the drawn glyphs match the box regardless of the user's font
        // scale; for example, a 50 dp box at 65% gives text 32.5 dp tall.
        val fontSize = with(density) { (h.toPx() * fontSizeFactor / 100f).toSp() }

        Box(
            modifier = Modifier.offset(x, y).size(w, h),
            contentAlignment = contentAlignment
        ) {
            // softWrap false with Clip keeps the readout on one line and cuts any excess at the
            // box edge.
            Text(
                text = formatTimerIndicator(elapsedMs),
                color = color,
                fontSize = fontSize,
                fontFamily = fontFamily,
                textAlign = textAlign,
                softWrap = false,
                overflow = TextOverflow.Clip
            )
        }
    }
}

private fun formatTimerIndicator(elapsedMs: Long): String {
    // Negative input counts as zero and partial seconds are dropped, so 3,725,400 ms gives
    // 01:02:05 and 59,999 ms gives 00:59.
    val totalSeconds = elapsedMs.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    // Hours appear only when nonzero, so at one hour the text widens from five to eight
    // characters.
    return if (hours > 0L) {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

private fun parseTimerPercent(value: String?, default: Float): Float {
    val parsed = value?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: default
    // Returns a fraction: "40%" and "40" both give 0.4, and the default is also given in percent.
    return parsed / 100f
}

/**
 * Unrecognised names fall back to the same default family that Roboto maps to.
 */
private fun parseTimerFontFamily(fontName: String): FontFamily = when (fontName.trim().lowercase()) {
    "roboto" -> FontFamily.Default
    "arial", "sans-serif", "sans" -> FontFamily.SansSerif
    "times new roman", "serif", "times" -> FontFamily.Serif
    "courier new", "monospace", "mono", "courier" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.Default
}

private fun parseTimerColor(colorString: String, opacity: Float): Color {
    val clean = colorString.removePrefix("#").trim()
    // Opacity is a percent, clamped to 0–100 before scaling.
    var alpha = opacity.coerceIn(0f, 100f) / 100f
    val rgb: String
    // Lengths other than 6 or 8 give black at the requested alpha.
    when (clean.length) {
        8 -> {
            val a = clean.substring(0, 2).toIntOrNull(16) ?: 255
            // The leading hex pair scales the opacity, so "#80FFFFFF" at opacity 50 gives an alpha
            // of about 0.25.
            alpha *= a / 255f
            rgb = clean.substring(2, 8)
        }
        6 -> rgb = clean
        else -> return Color(0f, 0f, 0f, alpha)
    }

    // A channel that fails to parse becomes 0 instead of failing the whole color.
    val r = rgb.substring(0, 2).toIntOrNull(16) ?: 0
    val g = rgb.substring(2, 4).toIntOrNull(16) ?: 0
    val b = rgb.substring(4, 6).toIntOrNull(16) ?: 0
    return Color(r / 255f, g / 255f, b / 255f, alpha)
}
