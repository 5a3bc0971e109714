/*
 * Draws a text value as an overlay box whose position and size come from percentage attributes of
 * an XmlElement. The comma-separated "text" attribute sets the font, the size as a percent of box
 * height, the color, the opacity and the alignments, and any missing field gets a default. Private
 * helpers turn these strings into Compose font, color and fraction values. The box sits inside a
 * clipped BoxWithConstraints, so any part that falls outside the parent is cut off.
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
import com.example.autonica.xml.XmlElement

@Composable
fun OrderIndicatorOverlay(
    element: XmlElement,
    value: String,
    modifier: Modifier = Modifier
) {
    // A blank value falls back to the element's "value" attribute, and the text is empty if both
    // are blank.
    val displayValue = value.ifBlank { element.attributes["value"]?.trim().orEmpty() }
    // Fields are read by position: font, size, color, opacity, horizontal alignment, vertical
    // alignment. A custom attribute with fewer parts keeps the defaults from the lines below for
    // the rest.
    val textParts = (element.attributes["text"] ?: "Roboto,65%,#FFFFFF,100,center,center").split(",")
    val fontFamily = parseOrderFontFamily(textParts.getOrNull(0)?.trim() ?: "Roboto")
    val fontSizePercent = textParts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 65f
    val colorPart = textParts.getOrNull(2)?.trim() ?: "#FFFFFF"
    val opacityPercent = textParts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f
    val textColor = parseOrderColor(colorPart, opacityPercent)
    val textAlignment = textParts.getOrNull(4)?.trim()?.lowercase() ?: "center"
    val verticalAlignment = textParts.getOrNull(5)?.trim()?.lowercase() ?: "center"

    val horizontalTextAlign = when (textAlignment) {
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        else -> TextAlign.Center
    }

    // Vertical alignment is checked first. Vertical values other than top or bottom count as
    // center, and horizontal values other than left or right count as center.
    val containerAlignment = when {
        verticalAlignment == "top" && textAlignment == "left" -> Alignment.TopStart
        verticalAlignment == "top" && textAlignment == "right" -> Alignment.TopEnd
        verticalAlignment == "top" -> Alignment.TopCenter
        verticalAlignment == "bottom" && textAlignment == "left" -> Alignment.BottomStart
        verticalAlignment == "bottom" && textAlignment == "right" -> Alignment.BottomEnd
        verticalAlignment == "bottom" -> Alignment.BottomCenter
        textAlignment == "left" -> Alignment.CenterStart
        textAlignment == "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().clipToBounds()) {
        // For example, x="10%" with maxWidth 300.dp gives left 30.dp. Width defaults to the full
        // parent width and height to a quarter of it.
        val left = maxWidth * parseOrderPercent(element.attributes["x"], 0f)
        val top = maxHeight * parseOrderPercent(element.attributes["y"], 0f)
        val width = maxWidth * parseOrderPercent(element.attributes["width"], 100f)
        val height = maxHeight * parseOrderPercent(element.attributes["height"], 25f)
        // Font size is a percent of the box height in pixels, converted with the current density.
        // A 100px box at 65% gives 65px, shown as the matching sp.
        val fontSize = with(LocalDensity.current) { ((height.toPx() * fontSizePercent) / 100f).toSp() }

        Box(
            modifier = Modifier.offset(x = left, y = top).size(width = width, height = height),
            contentAlignment = containerAlignment
        ) {
            Text(
                text = displayValue,
                color = textColor,
                fontSize = fontSize,
                fontFamily = fontFamily,
                textAlign = horizontalTextAlign,
                overflow = TextOverflow.Clip
            )
        }
    }
}

private fun parseOrderPercent(value: String?, default: Float): Float {
    // The % sign is optional, so "50" and "50%" both give 0.5. Unparseable or missing values use
    // the default, which is also given in percent.
    val parsed = value?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: default
    return parsed / 100f
}

/**
 * Matching ignores case and surrounding spaces, and unknown names get the default family.
 */
private fun parseOrderFontFamily(fontName: String): FontFamily = when (fontName.trim().lowercase()) {
    "roboto" -> FontFamily.Default
    "arial", "sans-serif", "sans" -> FontFamily.SansSerif
    "times new roman", "times", "serif" -> FontFamily.Serif
    "courier new", "courier", "monospace", "mono" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.Default
}

private fun parseOrderColor(colorString: String, opacityPercent: Float): Color {
    val cleanColor = colorString.removePrefix("#").trim()
    // Opacity is clamped first, so 150 acts as 100 and -5 as 0.
    val opacity = (opacityPercent.coerceIn(0f, 100f)) / 100f
    // Only 6 or 8 hex digits are decoded, and any other length gives black at the given opacity. A
    // bad hex pair becomes 0 for a color channel.
    return when (cleanColor.length) {
        6 -> {
            val red = cleanColor.substring(0, 2).toIntOrNull(16) ?: 0
            val green = cleanColor.substring(2, 4).toIntOrNull(16) ?: 0
            val blue = cleanColor.substring(4, 6).toIntOrNull(16) ?: 0
            Color(red / 255f, green / 255f, blue / 255f, opacity)
        }
        // Eight digits are read as AARRGGBB, and a bad alpha pair counts as 255. Alpha is
        // multiplied by opacity, so hex 80 (128) at 50% gives about 0.25.
        8 -> {
            val alpha = (cleanColor.substring(0, 2).toIntOrNull(16) ?: 255) / 255f
            val red = cleanColor.substring(2, 4).toIntOrNull(16) ?: 0
            val green = cleanColor.substring(4, 6).toIntOrNull(16) ?: 0
            val blue = cleanColor.substring(6, 8).toIntOrNull(16) ?: 0
            Color(red / 255f, green / 255f, blue / 255f, alpha * opacity)
        }
        else -> Color(0f, 0f, 0f, opacity)
    }
}
