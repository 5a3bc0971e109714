/*
 * Renders a text indicator configured by an XmlElement's attributes. The text comes from the first
 * available of several live sources: the current order, the Bluetooth address, dealer details from
 * a device status lookup, a slider state, a command state, or a static value. Every source is a
 * StateFlow collected as Compose state, so any change recomposes the element. The style strings
 * for text, background and border go through the private parsers, which fall back to defaults on
 * missing or malformed parts. A command's blink flag drives a LaunchedEffect loop that toggles the
 * text's visibility.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.language.LanguageManager
import com.example.autonica.order.OrderManager
import com.example.autonica.registration.DeviceStatusResult
import com.example.autonica.xml.XmlElement

import java.util.Locale

import kotlinx.coroutines.delay

@Composable
fun IndicatorElement(element: XmlElement, modifier: Modifier) {
    val commandName = element.attributes["command"]?.trim().orEmpty()
    val requestedInput = element.attributes["input"]?.trim().orEmpty()
    val requestedInputKey = requestedInput.lowercase(Locale.ROOT)
    val orderValue by OrderManager.currentOrder.collectAsState()
    val bluetoothState by BluetoothUiState.state.collectAsState()
    val searchState by BluetoothSearchController.uiState.collectAsState()
    // Non-null only when the lookup succeeded and all four conditions hold; otherwise every dealer
    // input below falls back to an empty string through orEmpty.
    val deviceStatus = (searchState.deviceStatusResult as? DeviceStatusResult.Success)
        ?.status
        ?.takeIf {
            it.deviceFound &&
                it.dealerAssigned &&
                searchState.dealerFlashVerified &&
                searchState.serverConfirmedAddress != null
        }
    val staticValue = element.attributes["value"]?.trim().orEmpty()
    val commandState by CommandDispatcher.state(commandName).collectAsState()
    val commandValue = commandState?.value

    // Strips a ".min" or ".max" suffix (four characters) from the original-case input, so
    // "Volume.max" reads the "Volume" slider. The empty key for "order" and the keys of non-slider
    // inputs are still collected, but sliderValue ignores their result.
    val sliderKey = when {
        requestedInputKey == "order" -> ""
        requestedInputKey.endsWith(".min") -> requestedInput.dropLast(4)
        requestedInputKey.endsWith(".max") -> requestedInput.dropLast(4)
        else -> requestedInput
    }
    val sliderValueState by SliderStateStore.state(sliderKey).collectAsState()
    // A non-null result here takes precedence over slider and command values. Dealer keys yield ""
    // rather than null when there is no status, so they still win and show empty text. A blank
    // order yields null and falls through.
    val inputValue = when (requestedInputKey) {
        "order" -> orderValue.takeIf { it.isNotBlank() }
        "bluetoothcurrentaddress" -> if (
            bluetoothState == BluetoothUiState.State.CONNECTED &&
            BluetoothClassicManager.state == BluetoothClassicManager.State.CONNECTED
        ) {
            // A blank or missing address is treated like being disconnected. The "@..." key is
            // resolved to display text by LanguageManager when the text is built.
            BluetoothClassicManager.getCurrentAddress()?.takeIf { it.isNotBlank() }
                ?: "@device_registration_not_connected"
        } else {
            "@device_registration_not_connected"
        }
        "dealercompany" -> deviceStatus?.dealerCompany.orEmpty()
        "dealercontactname" -> deviceStatus?.dealerContactName.orEmpty()
        "dealerphone" -> deviceStatus?.dealerPhone.orEmpty()
        "dealeremail" -> deviceStatus?.dealerEmail.orEmpty()
        "dealercontactinfo" -> deviceStatus?.dealerContactInfo.orEmpty()
        else -> null
    }
    // Used only to keep sliderValue null for dealer inputs.
    val isDealerInput = requestedInputKey in setOf(
        "dealercompany",
        "dealercontactname",
        "dealerphone",
        "dealeremail",
        "dealercontactinfo"
    )
    // A blank input gives null, so the command value or the static value decides the text.
    val sliderValue = when {
        requestedInput.isBlank() || requestedInputKey == "order" || requestedInputKey == "bluetoothcurrentaddress" || isDealerInput -> null
        requestedInputKey.endsWith(".min") -> sliderValueState.minimum
        requestedInputKey.endsWith(".max") -> sliderValueState.maximum
        else -> sliderValueState.value
    }

    val isBlinking = commandState?.blink ?: false
    // Missing or non-numeric values give 500 ms; "15" is raised to 20.
    val blinkPeriodMs = element.attributes["blinkPeriod"]?.trim()?.toLongOrNull()?.coerceAtLeast(20L) ?: 500L

    // Keyed by commandName so that a different command starts with the text visible.
    var blinkVisible by remember(commandName) { mutableStateOf(true) }
    LaunchedEffect(isBlinking, blinkPeriodMs, commandName) {
        // Visibility is reset first, so stopping a blink never leaves the text hidden. Changing
        // any key cancels the running loop; a new command restarts it on its own visibility state.
        blinkVisible = true
        if (!isBlinking) return@LaunchedEffect
        // Toggle visibility every half period while blinking
        val half = (blinkPeriodMs / 2L).coerceAtLeast(10L)
        while (true) {
            delay(half)
            blinkVisible = !blinkVisible
        }
    }

    // Decimal places for numeric text, clamped to 0..6 with a default of 1; 3.14159 at precision 2
    // shows "3.14".
    val precision = element.attributes["precision"]?.trim()?.toIntOrNull()?.coerceIn(0, 6) ?: 1
    val unit = element.attributes["unit"]?.trim().orEmpty()
    val unitDisplay = if (unit.isNotEmpty()) LanguageManager.resolve(unit) else ""

    // Positional comma-separated fields: font, size as a percent of box height, color, opacity,
    // horizontal, vertical, and an optional wrap mode. Any missing trailing field takes its
    // default.
    val textAttr = element.attributes["text"] ?: "Roboto,45%,#FFFFFF,100,center,center"
    val textParts = textAttr.split(",")
    val fontFamilyName = textParts.getOrNull(0)?.trim() ?: "Roboto"
    val fontFamily = parseIndicatorFontFamily(fontFamilyName)
    val fontSizePercent = textParts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 45f
    val fontColorStr = textParts.getOrNull(2)?.trim() ?: "#FFFFFF"
    val fontOpacity = textParts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f
    val textColor = parseIndicatorColor(fontColorStr, fontOpacity)

    val horizontalAlignment = textParts.getOrNull(4)?.trim()?.lowercase(Locale.ROOT) ?: "center"
    val verticalAlignment = textParts.getOrNull(5)?.trim()?.lowercase(Locale.ROOT) ?: "center"
    // Only "word" enables soft wrapping; any other value keeps the text on one line, clipped.
    val wrapType = textParts.getOrNull(6)?.trim()?.lowercase(Locale.ROOT) ?: "word"

    // Percent added to the line height, clamped to -90..500.
    val lineSpacingAttr = element.attributes["lineSpacing"]?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceIn(-90f, 500f) ?: 0f
    val backgroundAttr = element.attributes["background"] ?: "#181818,100"
    val bgParts = backgroundAttr.split(",")
    val bgColorStr = bgParts.getOrNull(0)?.trim() ?: "#181818"
    // A color of "0" or blank makes the background transparent whatever the opacity.
    val backgroundColor = if (bgColorStr == "0" || bgColorStr.isBlank()) {
        Color.Transparent
    } else {
        val opacity = bgParts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
        parseIndicatorColor(bgColorStr, opacity)
    }

    val borderAttr = element.attributes["border"] ?: "0px solid #606060"
    val borderData = parseIndicatorBorder(borderAttr)

    // For input and static text the unit is appended only when there is text to attach it to;
    // slider and command numbers always get it. A numeric static value is reformatted, so "7" at
    // precision 1 shows "7.0".
    val text = when {
        inputValue != null -> {
            val resolved = LanguageManager.resolve(inputValue)
            if (unitDisplay.isNotEmpty() && resolved.isNotEmpty()) "$resolved$unitDisplay" else resolved
        }
        // Locale.US keeps a decimal point regardless of the device locale.
        sliderValue != null -> String.format(Locale.US, "%.${precision}f", sliderValue) + unitDisplay
        commandValue != null -> String.format(Locale.US, "%.${precision}f", commandValue) + unitDisplay
        else -> {
            val resolved = LanguageManager.resolve(staticValue)
            val formatted = resolved.trim().toFloatOrNull()?.let {
                String.format(Locale.US, "%.${precision}f", it)
            } ?: resolved
            if (unitDisplay.isNotEmpty() && formatted.isNotEmpty()) "$formatted$unitDisplay" else formatted
        }
    }

    val textAlignment = when (horizontalAlignment) {
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        else -> TextAlign.Center
    }

    // Vertical placement is checked first, then horizontal; unrecognised values fall back to
    // centred on that axis.
    val boxAlignment = when {
        verticalAlignment == "top" && horizontalAlignment == "left" -> Alignment.TopStart
        verticalAlignment == "top" && horizontalAlignment == "right" -> Alignment.TopEnd
        verticalAlignment == "top" -> Alignment.TopCenter
        verticalAlignment == "bottom" && horizontalAlignment == "left" -> Alignment.BottomStart
        verticalAlignment == "bottom" && horizontalAlignment == "right" -> Alignment.BottomEnd
        verticalAlignment == "bottom" -> Alignment.BottomCenter
        horizontalAlignment == "left" -> Alignment.CenterStart
        horizontalAlignment == "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }

    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val boxHeight = with(density) { maxHeight.toPx() }
        // A 200 px tall box at 45% gives a 90 px font, converted to sp so it scales with the box
        // rather than the user's font setting.
        val actualFontSize = with(density) { (boxHeight * (fontSizePercent / 100f)).toSp() }
        // A lineSpacing of 20 gives 1.2 times the font size; -90 gives 0.1 times.
        val actualLineHeight = (actualFontSize.value * (1f + (lineSpacingAttr / 100f))).sp

        val radiusAttr = element.attributes["radius"]?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
        // The radius is a percent of the box height, so 50 yields fully rounded ends when the box
        // is at least as wide as it is tall.
        val cornerRadiusDp = with(density) { (boxHeight * (radiusAttr / 100f)).toDp() }
        val shape = RoundedCornerShape(cornerRadiusDp)

        Box(modifier = Modifier.fillMaxSize().background(backgroundColor, shape).border(borderData.width.dp, borderData.color, shape), contentAlignment = boxAlignment) {
            // An empty string hides the text while keeping the background and border drawn.
            val toDisplay = if (blinkVisible) text else ""
            Text(
                text = toDisplay,
                color = textColor,
                fontSize = actualFontSize,
                fontFamily = fontFamily,
                textAlign = textAlignment,
                lineHeight = actualLineHeight,
                overflow = TextOverflow.Clip,
                softWrap = wrapType == "word"
            )
        }
    }
}

/**
 * Expects "<width>px <style> <color>"; the style token is ignored and the numeric width is passed
 * to the border as dp. A bare "0" gives no border, and a missing color gives black.
 */
private fun parseIndicatorBorder(value: String): IndicatorBorderData {
    val trimmed = value.trim()
    if (trimmed == "0") {
        return IndicatorBorderData(0f, Color.Transparent)
    }
    val parts = trimmed.split("\\s+".toRegex())
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val colorStr = parts.getOrNull(2) ?: "#000000"
    val color = parseIndicatorColor(colorStr, 100f)
    return IndicatorBorderData(width, color)
}

/**
 * Maps common font names to Compose's generic families; unknown names, including "roboto", use the
 * default family.
 */
private fun parseIndicatorFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase(Locale.ROOT)) {
        "monospace", "roboto mono", "courier new", "mono", "courier" -> FontFamily.Monospace
        "sans-serif", "sans", "arial" -> FontFamily.SansSerif
        "serif", "times new roman", "times" -> FontFamily.Serif
        "cursive" -> FontFamily.Cursive
        "roboto" -> FontFamily.Default
        else -> FontFamily.Default
    }
}

/**
 * Accepts RRGGBB or AARRGGBB with an optional "#". For eight digits the embedded alpha scales the
 * opacity, so "#80FF0000" at 50 gives alpha 0.5 × 128/255 ≈ 0.25. Any other length yields black,
 * and an unparsable pair gives a zero component.
 */
private fun parseIndicatorColor(colorString: String, opacityPercent: Float): Color {
    val clean = colorString.removePrefix("#").trim()
    // Opacity is a percent clamped to 0..100 before it becomes an alpha of 0..1.
    var alpha = opacityPercent.coerceIn(0f, 100f) / 100f

    val r: Int
    val g: Int
    val b: Int

    if (clean.length == 6) {
        r = clean.substring(0, 2).toIntOrNull(16) ?: 0
        g = clean.substring(2, 4).toIntOrNull(16) ?: 0
        b = clean.substring(4, 6).toIntOrNull(16) ?: 0
    } else if (clean.length == 8) {
        val argbA = clean.substring(0, 2).toIntOrNull(16) ?: 255
        r = clean.substring(2, 4).toIntOrNull(16) ?: 0
        g = clean.substring(4, 6).toIntOrNull(16) ?: 0
        b = clean.substring(6, 8).toIntOrNull(16) ?: 0
        alpha *= (argbA / 255f)
    } else {
        r = 0; g = 0; b = 0
    }
    return Color(r / 255f, g / 255f, b / 255f, alpha)
}
