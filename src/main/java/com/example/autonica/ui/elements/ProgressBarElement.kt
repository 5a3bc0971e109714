/*
 * Draws a horizontal progress bar whose look and data source come from an XML element's
 * attributes, and which of three sources it shows is picked by the lower-cased "input" attribute:
 * firmware update progress, a running Bluetooth search, or a named command's state with a fallback
 * value. All three sources are subscribed on every composition, whichever one is shown. The chosen
 * value is mapped to a 0..1 fraction between min and max, then drawn as layered boxes: background
 * and border, track, fill, and a centred percentage label. The private parsers below turn color,
 * background and border strings into Compose values, and any string they cannot parse gives a
 * transparent color.
 */
package com.example.autonica.ui.elements

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.update.FirmwareUpdateManager
import com.example.autonica.xml.XmlElement
import java.util.Locale

@Composable
fun ProgressBarElement(element: XmlElement, modifier: Modifier) {
    val min = element.attributes["min"]?.trim()?.toFloatOrNull() ?: 0f
    // Max is forced above min so the later division by (max - min) can never be zero, e.g. min=50
    // and max=20 gives max=51.
    val max = (element.attributes["max"]?.trim()?.toFloatOrNull() ?: 100f).let { if (it > min) it else min + 1f }
    val defaultValue = element.attributes["value"]?.trim()?.toFloatOrNull() ?: min
    val commandName = element.attributes["command"]?.trim().orEmpty()
    val input = element.attributes["input"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val commandState = CommandDispatcher.state(commandName).collectAsState()
    val firmwareProgress = FirmwareUpdateManager.progress.collectAsState()
    val bluetoothSearch = BluetoothSearchController.uiState.collectAsState()
    val animatedOffset = remember { Animatable(0f) }

    // While a Bluetooth search runs, sweep a segment across the bar repeatedly
    LaunchedEffect(input, bluetoothSearch.value.searching) {
        if (input == "bluetoothsearch" && bluetoothSearch.value.searching) {
            animatedOffset.snapTo(0f)
            while (true) {
                // Each pass moves the offset 0→1 over 900 ms and then snaps back, so the segment
                // jumps from the right end back to the left.
                animatedOffset.animateTo(1f, tween(durationMillis = 900, easing = LinearEasing))
                animatedOffset.snapTo(0f)
            }
        } else {
            // Stopping and resetting here keeps a leftover offset from showing when the next
            // search starts.
            animatedOffset.stop()
            animatedOffset.snapTo(0f)
        }
    }

    // For a Bluetooth search the value is min, so progress is 0 and no normal fill is drawn once
    // the search ends.
    val value = when (input) {
        "firmwareupdate" -> firmwareProgress.value.percent.toFloat()
        "bluetoothsearch" -> min
        else -> commandState.value?.value ?: defaultValue
    }
    // Out-of-range values are clamped to the ends first, e.g. min=0, max=200, value=50 gives
    // progress 0.25 and percent 25.
    val progress = ((value.coerceIn(min, max) - min) / (max - min)).coerceIn(0f, 1f)
    val percent = (progress * 100f).coerceIn(0f, 100f)
    val trackColor = parseProgressColor(element.attributes["trackColor"] ?: "#303030")
    val fillColor = parseProgressColor(element.attributes["fillColor"] ?: "#00A000")
    val background = parseProgressBackground(element.attributes["background"] ?: "0")
    val border = parseProgressBorder(element.attributes["border"] ?: "1px solid #606060")
    val radiusPercent = element.attributes["radius"]?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f
    // The label is shown by default; any value other than true, 1 or yes hides it, and a Bluetooth
    // search always hides it.
    val showText = input != "bluetoothsearch" && (element.attributes["showText"]?.trim()?.lowercase(Locale.ROOT)?.let { it == "true" || it == "1" || it == "yes" } ?: true)
    // Only the first four comma fields are read: font, size as a percent of bar height, color and
    // opacity.
    val textParts = (element.attributes["text"] ?: "Roboto Mono,45%,#FFFFFF,100,center,center,word").split(",")
    val textFontFamily = when (textParts.getOrNull(0)?.trim()?.lowercase(Locale.ROOT)) {
        "serif" -> FontFamily.Serif
        "robotomono", "monospace", "roboto mono", "mono" -> FontFamily.Monospace
        else -> FontFamily.SansSerif
    }
    val textSizePercent = textParts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceAtLeast(1f) ?: 45f
    val textColor = textParts.getOrNull(2)?.trim() ?: "#FFFFFF"
    val textOpacity = textParts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f
    val textUiColor = parseProgressColor(textColor, textOpacity)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The corner radius is a percent of the bar height, so 50% gives fully rounded ends.
        val radius = maxHeight * (radiusPercent / 100f)
        val shape = RoundedCornerShape(radius)
        val baseModifier = Modifier.fillMaxSize().background(background, shape)
        // The border is added only when both its width and its alpha are positive.
        val borderModifier = if (border.widthDp > 0f && border.color.alpha > 0f) {
            baseModifier.border(border.widthDp.dp, border.color, shape)
        } else baseModifier

        Box(modifier = borderModifier) {
            Box(modifier = Modifier.fillMaxSize().background(trackColor, shape))
            if (input == "bluetoothsearch" && bluetoothSearch.value.searching) {
                // The segment is a quarter of the width and its offset runs from 0 to 75% of the
                // bar, so at offset 1 its right edge meets the bar's end.
                val segmentFraction = 0.25f
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(segmentFraction)
                        .offset(x = this@BoxWithConstraints.maxWidth * (1f - segmentFraction) * animatedOffset.value)
                        .background(fillColor, shape)
                )
            } else if (progress > 0f) {
                // The fill width is the progress fraction of the container, and nothing is drawn
                // at 0.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress)
                        .background(fillColor, shape)
                )
            }
            if (showText) {
                val textSize = with(LocalDensity.current) { (this@BoxWithConstraints.maxHeight.toPx() * (textSizePercent / 100f)).toSp() }
                // The percentage is rounded to a whole number and formatted with Locale.US, so the
                // digits do not vary with the device locale.
                Text(
                    text = String.format(Locale.US, "%.0f%%", percent),
                    modifier = Modifier.align(Alignment.Center),
                    color = textUiColor,
                    fontSize = textSize,
                    fontFamily = textFontFamily,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The format is "color,opacity"; a color of "0" or a blank color means no background.
 */
private fun parseProgressBackground(value: String): Color {
    val parts = value.split(",")
    val colorValue = parts.getOrNull(0)?.trim() ?: "0"
    if (colorValue == "0" || colorValue.isBlank()) return Color.Transparent
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseProgressColor(colorValue, opacity)
}

private fun parseProgressBorder(value: String): ProgressBorderData {
    val trimmed = value.trim()
    // The format is CSS-like "width style color": the first token gives the width, and a px or dp
    // suffix both mean dp.
    if (trimmed.isBlank() || trimmed == "0") return ProgressBorderData(0f, Color.Transparent)
    val tokens = trimmed.split(Regex("\\s+"))
    val width = tokens.getOrNull(0)?.removeSuffix("px")?.removeSuffix("dp")?.toFloatOrNull() ?: 0f
    // The color is the last token starting with '#', or gray if there is none.
    val color = tokens.lastOrNull { it.startsWith("#") } ?: "#606060"
    return ProgressBorderData(width, parseProgressColor(color))
}

private fun parseProgressColor(value: String, opacityPercent: Float = 100f): Color {
    val cleaned = value.trim()
    if (cleaned == "0" || cleaned.isBlank()) return Color.Transparent
    return runCatching {
        val hex = cleaned.removePrefix("#")
        // Only the RGB part is used; alpha comes from opacityPercent
        val rgb = when (hex.length) {
            6 -> hex.toLong(16)
            8 -> hex.takeLast(6).toLong(16)
            else -> return Color.Transparent
        }
        // Each channel is one byte of the RGB value, e.g. "#FF8000" gives red 1.0, green 128/255 ≈
        // 0.5 and blue 0.
        Color(
            red = ((rgb shr 16) and 0xFF) / 255f,
            green = ((rgb shr 8) and 0xFF) / 255f,
            blue = (rgb and 0xFF) / 255f,
            alpha = (opacityPercent / 100f).coerceIn(0f, 1f)
        )
    }.getOrDefault(Color.Transparent)
}
