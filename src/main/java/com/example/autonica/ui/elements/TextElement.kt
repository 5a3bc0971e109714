/*
 * Renders an XML element's comma-separated "text" attribute as a Compose Text. The attribute is
 * split into eight positional fields: content, font, size, color, opacity, horizontal alignment,
 * vertical alignment and wrap mode. Each field falls back to a default when it is missing or
 * cannot be parsed. The content passes through LanguageManager.resolve, and the font and color go
 * through the two private helpers below. The size is scaled against the parent height inside
 * BoxWithConstraints.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.autonica.language.LanguageManager
import com.example.autonica.ui.LocalXmlParentHeight
import com.example.autonica.xml.XmlElement

@Composable
fun TextElement(element: XmlElement, modifier: Modifier) {
    val textValue = element.attributes["text"] ?: "0,Roboto,40%,#FFFFFF,100,left,top,word"
    // Splitting on every comma means the content field cannot contain a comma, because a comma in
    // the content would shift every later field by one.
    val parts = textValue.split(",")

    // Literal backslash-n sequences in the attribute become real line breaks before the text is
    // resolved.
    val text = LanguageManager.resolve(parts.getOrNull(0)
        ?.trim()
        ?.replace("\\n", "\n") ?: "")
    val fontName = parts.getOrNull(1)?.trim() ?: "Roboto"
    val fontSize = parts.getOrNull(2)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 40f
    val colorString = parts.getOrNull(3)?.trim() ?: "#FFFFFF"
    val opacity = parts.getOrNull(4)?.trim()?.toFloatOrNull() ?: 100f
    val horizontalAlign = parts.getOrNull(5)?.trim()?.lowercase() ?: "left"
    val verticalAlign = parts.getOrNull(6)?.trim()?.lowercase() ?: "top"
    val wordWrap = parts.getOrNull(7)?.trim()?.lowercase() ?: "word"
    // A spacing of 50% gives a line height 1.5 times the font size. The clamp to -90..500 keeps
    // that multiplier between 0.1 and 6.
    val lineSpacingPercent = element.attributes["lineSpacing"]?.trim()
        ?.removeSuffix("%")?.toFloatOrNull()?.coerceIn(-90f, 500f) ?: 0f

    val textColor = parseTextColor(colorString, opacity)
    val fontFamily = parseTextFontFamily(fontName)

    val textAlign = when (horizontalAlign) {
        "center" -> TextAlign.Center
        "right" -> TextAlign.Right
        else -> TextAlign.Left
    }

    val alignment = when (verticalAlign) {
        "center" -> Alignment.Center
        "bottom" -> Alignment.BottomCenter
        else -> Alignment.TopCenter
    }

    BoxWithConstraints(modifier = modifier) {
        val parentHeight = LocalXmlParentHeight.current
        val density = LocalDensity.current
        // Font size is a percentage of the XML parent height, falling back to the box height
        val parentHeightPx = if (parentHeight > 0.dp) {
            with(density) { parentHeight.toPx() }
        } else {
            with(density) { maxHeight.toPx() }
        }
        // Example: a 600 px parent with a size of 40% gives 240 px, which is then converted to sp
        // at the current density.
        val fontSizeSp = with(density) {
            (parentHeightPx * (fontSize / 100f)).toSp()
        }
        val lineHeight = fontSizeSp * (1f + lineSpacingPercent / 100f)

        // Any wrap value other than "word" turns off soft wrapping. Text that overflows is
        // clipped, not ellipsized.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .align(alignment),
            color = textColor,
            fontSize = fontSizeSp,
            fontFamily = fontFamily,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = TextOverflow.Clip,
            softWrap = wordWrap == "word"
        )
    }
}

/**
 * Matching ignores case and surrounding spaces. Any name not listed falls back to the default
 * family.
 */
private fun parseTextFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase()) {
        "sans serif", "sans-serif", "sans", "arial", "helvetica" -> FontFamily.SansSerif
        "serif", "times", "times new roman", "georgia" -> FontFamily.Serif
        "monospace", "mono", "roboto mono", "courier", "courier new" -> FontFamily.Monospace
        "cursive", "script" -> FontFamily.Cursive
        "roboto", "default" -> FontFamily.Default
        else -> FontFamily.Default
    }
}

/**
 * Opacity is clamped to 0..100 and scales alpha. With an 8-digit AARRGGBB string, the embedded
 * alpha multiplies it, so #80FF0000 at opacity 50 gives alpha of about 0.25. A string of any other
 * length gives black at the opacity alpha, and a hex pair that fails to parse reads as 0.
 */
private fun parseTextColor(colorString: String, opacity: Float): Color {
    val clean = colorString.removePrefix("#").trim()
    var alpha = opacity.coerceIn(0f, 100f) / 100f
    var red = 0
    var green = 0
    var blue = 0

    when (clean.length) {
        6 -> {
            red = clean.substring(0, 2).toIntOrNull(16) ?: 0
            green = clean.substring(2, 4).toIntOrNull(16) ?: 0
            blue = clean.substring(4, 6).toIntOrNull(16) ?: 0
        }
        8 -> {
            val parsedAlpha = clean.substring(0, 2).toIntOrNull(16) ?: 255
            alpha *= parsedAlpha / 255f
            red = clean.substring(2, 4).toIntOrNull(16) ?: 0
            green = clean.substring(4, 6).toIntOrNull(16) ?: 0
            blue = clean.substring(6, 8).toIntOrNull(16) ?: 0
        }
    }

    return Color(red / 255f, green / 255f, blue / 255f, alpha)
}
