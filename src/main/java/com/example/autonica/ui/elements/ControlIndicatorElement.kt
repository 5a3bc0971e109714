/*
 * Draws a composite control from one XML element: a name label, a numeric indicator and plus and
 * minus buttons, each placed by percentages of the control's size. The shown value is local state
 * seeded from the "value" attribute and replaced whenever CommandDispatcher publishes a state for
 * the "command" attribute. When "linked" is true, the buttons also step that value within min and
 * max. Each press sends the plus or minus command name through CommandDispatcher and repeats while
 * held. Style attributes are comma- or space-separated strings that the private parsers below turn
 * into colors, borders and text styles, with built-in defaults when an attribute is absent.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.language.LanguageManager
import com.example.autonica.xml.XmlElement
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every attribute is re-read and re-parsed on each recomposition; only the value, the blink state
 * and the button state survive across recompositions.
 */
@Composable
fun ControlIndicatorElement(
    element: XmlElement,
    modifier: Modifier
) {
    // Only "true" or "false" parse, ignoring case; any other text, such as "yes" or "1", leaves
    // the control unlinked, so the buttons send commands but never change the shown value
    // themselves.
    val linked = element.attributes["linked"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: false

    val receiveCommand = element.attributes["command"]?.trim().orEmpty()
    // Null when the attribute is absent, blank or "0"; a press then only steps the local value,
    // and only if linked.
    val plusCommand = parseControlCommand(element.attributes["plusCommand"])
    val minusCommand = parseControlCommand(element.attributes["minusCommand"])

    // Falls back to 0 when the attribute is missing or not a number.
    val initialValue = element.attributes["value"]?.trim()?.toFloatOrNull() ?: 0f

    // Keyed on the element, so a different element starts again from its own initial value.
    val currentValue = remember(element) { mutableFloatStateOf(initialValue) }

    val stateMessage = CommandDispatcher.state(receiveCommand).collectAsState()

    // Re-runs whenever the collected message changes. A null message leaves the current value
    // alone, so the initial value shows until the first state arrives. A received value replaces
    // any local steps and is not clamped to min or max.
    LaunchedEffect(stateMessage.value) {
        val message = stateMessage.value ?: return@LaunchedEffect
        currentValue.floatValue = message.value
    }

    val blinkFromMessage = stateMessage.value?.blink ?: false

    // Period in milliseconds, at least 20, default 500.
    val blinkPeriod = element.attributes["blinkPeriod"]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceAtLeast(20L)
        ?: 500L

    val blinkVisible = remember(receiveCommand) { mutableStateOf(true) }

    // Changing the blink flag or period cancels the previous loop and starts this one. Visibility
    // is set to true first, so when blinking stops the text is left showing.
    LaunchedEffect(blinkFromMessage, blinkPeriod) {
        blinkVisible.value = true

        if (!blinkFromMessage) return@LaunchedEffect

        // Each half period toggles visibility: the default 500 gives 250 ms shown and 250 ms
        // hidden.
        val half = (blinkPeriod / 2).coerceAtLeast(10L)

        while (true) {
            delay(half)
            blinkVisible.value = !blinkVisible.value
        }
    }

    // Decimal places, clamped to 0..6 with a default of 1, so 3.14159 shows as "3.1".
    val precision = element.attributes["precision"]
        ?.trim()
        ?.toIntOrNull()
        ?.coerceIn(0, 6)
        ?: 1

    val rawUnit = element.attributes["unit"]?.trim().orEmpty()
    val unit = if (rawUnit.isNotEmpty()) {
        LanguageManager.resolve(rawUnit)
    } else {
        ""
    }

    // Absent or unparsable bounds default to infinities, so stepping is unbounded.
    val minValue = element.attributes["min"]?.trim()?.toFloatOrNull() ?: Float.NEGATIVE_INFINITY
    val maxValue = element.attributes["max"]?.trim()?.toFloatOrNull() ?: Float.POSITIVE_INFINITY
    // A step of zero or less is rejected in favour of 0.1.
    val step = element.attributes["step"]?.trim()?.toFloatOrNull()?.takeIf { it > 0f } ?: 0.1f

    // Wait before a held button starts repeating, never negative, default 500 ms; the interval
    // below is at least 20 ms, default 150 ms.
    val repeatDelay = element.attributes["repeatDelay"]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceAtLeast(0L)
        ?: 500L

    val repeatInterval = element.attributes["repeatInterval"]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceAtLeast(20L)
        ?: 150L

    val background = parseControlBackground(element.attributes["background"] ?: "#202020,100,stretch")
    val border = parseControlBorder(element.attributes["border"] ?: "2px solid #606060")

    // A content field of "0" in the default gives the name no text unless the attribute supplies
    // one.
    val nameData = parseControlTextStyle(element.attributes["name"] ?: "0,Roboto,40%,#CFCFCF,100,center,center,word", hasContent = true)
    val nameBackground = parseControlBackground(element.attributes["nameBackground"] ?: "0")
    val nameBorder = parseControlBorder(element.attributes["nameBorder"] ?: "0")
    val nameSpacing = element.attributes["nameSpacing"]
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceIn(-90f, 500f)
        ?: 0f

    // The indicator style has no content field, so its first field is already the font.
    val indicatorData = parseControlTextStyle(element.attributes["indicator"] ?: "Roboto,45%,#F0F0F0,100,center,center", hasContent = false)
    val indicatorBackground = parseControlBackground(element.attributes["indicatorBackground"] ?: "#151515,100,stretch")
    val indicatorBorder = parseControlBorder(element.attributes["indicatorBorder"] ?: "2px solid #707070")

    val plusData = parseControlTextStyle(element.attributes["plus"] ?: "+,Roboto,55%,#EAEAEA,100,center,center,word", hasContent = true)
    val plusBackground = parseControlBackground(element.attributes["plusBackground"] ?: "#303030,100,stretch")
    val plusBorder = parseControlBorder(element.attributes["plusBorder"] ?: "2px solid #707070")

    val minusData = parseControlTextStyle(element.attributes["minus"] ?: "−,Roboto,55%,#EAEAEA,100,center,center,word", hasContent = true)
    val minusBackground = parseControlBackground(element.attributes["minusBackground"] ?: "#303030,100,stretch")
    val minusBorder = parseControlBorder(element.attributes["minusBorder"] ?: "2px solid #707070")

    // A "px" suffix is stripped and the number is used as the border width while a button is held.
    val activeBorder = element.attributes["buttonActiveBorder"]?.trim()?.removeSuffix("px")?.toFloatOrNull() ?: 6f
    val activeTime = element.attributes["buttonActiveTime"]?.trim()?.toLongOrNull() ?: 300L

    // Locale.US keeps the decimal point a dot whatever the device locale; precision 2 turns
    // 3.14159 into "3.14".
    val formattedValue = String.format(Locale.US, "%.${precision}f", currentValue.floatValue)
    val indicatorText = if (unit.isNotEmpty()) "$formattedValue $unit" else formattedValue

    // When linked, adds one step capped at max: 9.95 plus 0.1 with max 10 gives 10. The plus
    // command is sent whether or not the control is linked.
    val incrementValue = {
        if (linked) {
            currentValue.floatValue = (currentValue.floatValue + step).coerceAtMost(maxValue)
        }

        if (plusCommand != null) {
            executeControlCommand(plusCommand)
        }
    }

    // Mirror of increment: when linked, subtracts one step floored at min, then sends the minus
    // command if there is one.
    val decrementValue = {
        if (linked) {
            currentValue.floatValue = (currentValue.floatValue - step).coerceAtLeast(minValue)
        }

        if (minusCommand != null) {
            executeControlCommand(minusCommand)
        }
    }

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // The control's height in pixels sets the outer corner radius.
        val boxHeightPx = with(density) { maxHeight.toPx() }

        val mainRadius = radiusFromHeight(element.attributes["radius"], boxHeightPx)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background, mainRadius)
                .border(border.width.dp, border.color, mainRadius)
        ) {
            // Children are placed by offsets from the top-left, as percentages of the outer box;
            // the defaults put the name in a left column and stack the indicator, plus and minus
            // on the right.
            val nameModifier = controlChildModifier(
                parentWidth = this@BoxWithConstraints.maxWidth,
                parentHeight = this@BoxWithConstraints.maxHeight,
                xPercent = element.attributes["nameX"] ?: "5%",
                yPercent = element.attributes["nameY"] ?: "5%",
                widthPercent = element.attributes["nameWidth"] ?: "20%",
                heightPercent = element.attributes["nameHeight"] ?: "90%"
            )

            // The name is drawn one character per line.
            ControlTextBlock(
                modifier = nameModifier,
                text = verticalControlText(nameData.text),
                style = nameData,
                background = nameBackground,
                border = nameBorder,
                radiusAttribute = element.attributes["nameRadius"] ?: "0%",
                lineSpacingPercent = nameSpacing
            )

            val indicatorModifier = controlChildModifier(
                parentWidth = this@BoxWithConstraints.maxWidth,
                parentHeight = this@BoxWithConstraints.maxHeight,
                xPercent = element.attributes["indicatorX"] ?: "30%",
                yPercent = element.attributes["indicatorY"] ?: "5%",
                widthPercent = element.attributes["indicatorWidth"] ?: "65%",
                heightPercent = element.attributes["indicatorHeight"] ?: "25%"
            )

            // Blinking hides only the text; the indicator keeps its background and border.
            ControlTextBlock(
                modifier = indicatorModifier,
                text = if (blinkVisible.value) indicatorText else "",
                style = indicatorData,
                background = indicatorBackground,
                border = indicatorBorder,
                radiusAttribute = element.attributes["indicatorRadius"] ?: "5%",
                lineSpacingPercent = 0f
            )

            val plusModifier = controlChildModifier(
                parentWidth = this@BoxWithConstraints.maxWidth,
                parentHeight = this@BoxWithConstraints.maxHeight,
                xPercent = element.attributes["plusX"] ?: "30%",
                yPercent = element.attributes["plusY"] ?: "37%",
                widthPercent = element.attributes["plusWidth"] ?: "65%",
                heightPercent = element.attributes["plusHeight"] ?: "25%"
            )

            // A new onStep lambda is built on each recomposition; the button reads it through
            // rememberUpdatedState, so a held press always calls the newest one.
            ControlButtonBlock(
                modifier = plusModifier,
                style = plusData,
                background = plusBackground,
                border = plusBorder,
                radiusAttribute = element.attributes["plusRadius"] ?: "5%",
                activeBorder = activeBorder,
                activeTime = activeTime,
                repeatDelay = repeatDelay,
                repeatInterval = repeatInterval,
                onStep = incrementValue
            )

            val minusModifier = controlChildModifier(
                parentWidth = this@BoxWithConstraints.maxWidth,
                parentHeight = this@BoxWithConstraints.maxHeight,
                xPercent = element.attributes["minusX"] ?: "30%",
                yPercent = element.attributes["minusY"] ?: "70%",
                widthPercent = element.attributes["minusWidth"] ?: "65%",
                heightPercent = element.attributes["minusHeight"] ?: "25%"
            )

            ControlButtonBlock(
                modifier = minusModifier,
                style = minusData,
                background = minusBackground,
                border = minusBorder,
                radiusAttribute = element.attributes["minusRadius"] ?: "5%",
                activeBorder = activeBorder,
                activeTime = activeTime,
                repeatDelay = repeatDelay,
                repeatInterval = repeatInterval,
                onStep = decrementValue
            )
        }
    }
}

@Composable
private fun ControlTextBlock(
    modifier: Modifier,
    text: String,
    style: ControlTextStyle,
    background: Color,
    border: ControlBorderData,
    radiusAttribute: String,
    lineSpacingPercent: Float
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val heightPx = with(density) { maxHeight.toPx() }
        // Font size follows the block's own height: a 100 px block at 45% gets a 45 px font,
        // converted to sp.
        val fontSize = with(density) { ((heightPx * (style.sizePercent / 100f)).toSp()) }
        val lineHeight = (fontSize.value * (1f + lineSpacingPercent / 100f)).sp
        val radius = radiusFromHeight(radiusAttribute, heightPx)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background, radius)
                .border(border.width.dp, border.color, radius),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = style.color,
                fontSize = fontSize,
                fontFamily = style.fontFamily,
                textAlign = style.textAlign,
                lineHeight = lineHeight,
                overflow = TextOverflow.Clip,
                softWrap = style.softWrap
            )
        }
    }
}

/**
 * A styled button that calls onStep once on press and then repeatedly while held, widening its
 * border during the press.
 */
@Composable
private fun ControlButtonBlock(
    modifier: Modifier,
    style: ControlTextStyle,
    background: Color,
    border: ControlBorderData,
    radiusAttribute: String,
    activeBorder: Float,
    activeTime: Long,
    repeatDelay: Long,
    repeatInterval: Long,
    onStep: () -> Unit
) {
    // Remembered without a key, so it starts from the first border width it sees and is only reset
    // to border.width by the effect below.
    val borderWidth = remember { mutableStateOf(border.width) }
    // Incremented on each release to restart the reset effect; 0 means no release has happened
    // yet.
    val activeResetEvent = remember { mutableLongStateOf(0L) }
    val pressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The repeat loop and the pointer handler are not restarted on recomposition, so they read
    // onStep through this updated state.
    val latestOnStep by rememberUpdatedState(onStep)

    // Restores the normal border width some time after a press ends
    LaunchedEffect(activeResetEvent.longValue) {
        // Skips the first composition, when no press has ended.
        if (activeResetEvent.longValue == 0L) return@LaunchedEffect
        delay(activeTime)
        // A press that began during the delay keeps its active border until its own release.
        if (!pressed.value) borderWidth.value = border.width
    }

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val heightPx = with(density) { maxHeight.toPx() }
        val fontSize = with(density) { ((heightPx * (style.sizePercent / 100f)).toSp()) }
        val radius = radiusFromHeight(radiusAttribute, heightPx)

        // One step fires at once, the next after repeatDelay plus repeatInterval, then one per
        // repeatInterval; with the defaults of 500 and 150 steps land at 0, 650, 800, 950 ms and
        // so on.
        val pointerHandler: suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit = {
            detectTapGestures(
                onPress = {
                    borderWidth.value = activeBorder
                    pressed.value = true

                    val pressJob = scope.launch {
                        latestOnStep()
                        delay(repeatDelay)

                        while (true) {
                            delay(repeatInterval)
                            latestOnStep()
                        }
                    }

                    try {
                        // Returns on release or cancellation, and the finally block also runs if
                        // the gesture coroutine is cancelled, so the repeat loop always stops and
                        // a border reset is always scheduled.
                        tryAwaitRelease()
                    } finally {
                        pressJob.cancel()
                        pressed.value = false
                        activeResetEvent.longValue += 1L
                    }
                }
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background, radius)
                .border(borderWidth.value.dp, border.color, radius)
                .pointerInput(repeatDelay, repeatInterval, activeBorder, block = pointerHandler),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = style.text,
                color = style.color,
                fontSize = fontSize,
                fontFamily = style.fontFamily,
                textAlign = style.textAlign,
                overflow = TextOverflow.Clip,
                softWrap = style.softWrap
            )
        }
    }
}

/**
 * Fields in order: optional content, font, size percent, color, opacity, horizontal alignment at
 * offset+4 and wrap mode at offset+6. For "+,Roboto,55%,#EAEAEA,100,center,center,word" the text
 * is "+" after translation, the size 55 and the text centred and wrapping.
 */
private fun parseControlTextStyle(value: String, hasContent: Boolean): ControlTextStyle {
    val parts = value.split(",")
    val offset = if (hasContent) 1 else 0

    val rawText = parts.getOrNull(0)?.trim().orEmpty()
    // Only styles with a content field translate their text; the indicator has none.
    // A content field of "0" means no text.
    val text = if (hasContent && rawText != "0") LanguageManager.resolve(rawText) else ""

    val fontFamily = parseControlFontFamily(parts.getOrNull(offset)?.trim() ?: "Roboto")
    val sizePercent = parts.getOrNull(offset + 1)
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?: 40f

    val colorValue = parts.getOrNull(offset + 2)?.trim() ?: "#FFFFFF"
    val opacity = parts.getOrNull(offset + 3)?.trim()?.toFloatOrNull() ?: 100f
    val color = parseControlColor(colorValue, opacity)

    val textAlign = when (parts.getOrNull(offset + 4)?.trim()?.lowercase() ?: "center") {
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        else -> TextAlign.Center
    }

    // Only "word" enables soft wrapping; a missing field counts as "word", and any other value
    // turns wrapping off.
    val softWrap = (parts.getOrNull(offset + 6)?.trim()?.lowercase() ?: "word") == "word"

    return ControlTextStyle(
        text = text,
        fontFamily = fontFamily,
        sizePercent = sizePercent,
        color = color,
        textAlign = textAlign,
        softWrap = softWrap
    )
}

/**
 * "0" means transparent; otherwise the first field is the color and the second the opacity, e.g.
 * "#202020,100,stretch" gives opaque dark grey.
 */
private fun parseControlBackground(value: String): Color {
    val trimmed = value.trim()
    if (trimmed == "0") return Color.Transparent

    val parts = trimmed.split(",")
    val colorValue = parts.getOrNull(0)?.trim() ?: "#000000"
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f

    return parseControlColor(colorValue, opacity)
}

/**
 * Splits on whitespace: "2px solid #606060" gives width 2 from the first token and the color from
 * the third. The border color is always fully opaque, and a missing width gives 0.
 */
private fun parseControlBorder(value: String): ControlBorderData {
    val trimmed = value.trim()
    if (trimmed == "0") return ControlBorderData(0f, Color.Transparent)

    val parts = trimmed.split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseControlColor(parts.getOrNull(2) ?: "#000000", 100f)

    return ControlBorderData(width, color)
}

/**
 * Unknown names fall back to the default family, as "roboto" does.
 */
private fun parseControlFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase()) {
        "roboto" -> FontFamily.Default
        "times", "serif", "times new roman" -> FontFamily.Serif
        "arial", "sans", "sans-serif" -> FontFamily.SansSerif
        "mono", "monospace", "courier", "courier new" -> FontFamily.Monospace
        "cursive" -> FontFamily.Cursive
        else -> FontFamily.Default
    }
}

/**
 * Opacity is clamped to 0..100 and scaled to 0..1, so "#FF0000" at 50 gives red at alpha 0.5. A
 * pair that is not hex becomes 0, and any length other than 6 or 8 gives black at that opacity.
 */
private fun parseControlColor(colorValue: String, opacity: Float): Color {
    val clean = colorValue.removePrefix("#").trim()
    val alpha = opacity.coerceIn(0f, 100f) / 100f

    return when (clean.length) {
        6 -> Color(
            red = (clean.substring(0, 2).toIntOrNull(16) ?: 0) / 255f,
            green = (clean.substring(2, 4).toIntOrNull(16) ?: 0) / 255f,
            blue = (clean.substring(4, 6).toIntOrNull(16) ?: 0) / 255f,
            alpha = alpha
        )
        // AARRGGBB: the leading alpha byte is combined with the opacity
        8 -> Color(
            red = (clean.substring(2, 4).toIntOrNull(16) ?: 0) / 255f,
            green = (clean.substring(4, 6).toIntOrNull(16) ?: 0) / 255f,
            blue = (clean.substring(6, 8).toIntOrNull(16) ?: 0) / 255f,
            alpha = ((clean.substring(0, 2).toIntOrNull(16) ?: 255) / 255f) * alpha
        )
        else -> Color(red = 0f, green = 0f, blue = 0f, alpha = alpha)
    }
}

/**
 * Offset is applied before size, so the size is measured from the offset corner: in a 200 dp wide
 * parent, "30%" x and "65%" width give a 60 dp offset and a 130 dp width.
 */
private fun controlChildModifier(
    parentWidth: Dp,
    parentHeight: Dp,
    xPercent: String,
    yPercent: String,
    widthPercent: String,
    heightPercent: String
): Modifier {
    val x = controlPercent(xPercent)
    val y = controlPercent(yPercent)
    val width = controlPercent(widthPercent)
    val height = controlPercent(heightPercent)

    return Modifier
        .offset(x = parentWidth * x, y = parentHeight * y)
        .size(width = parentWidth * width, height = parentHeight * height)
}

/**
 * The percent sign is optional, so "25" and "25%" both give 0.25; unparsable text gives 0, which
 * means a zero offset or zero size.
 */
private fun controlPercent(value: String): Float {
    return (value.trim().removeSuffix("%").toFloatOrNull() ?: 0f) / 100f
}

/**
 * Radius is a percent of the given height, converted to dp: 5% of an 80 px box gives 4 px. This is
 * composable because it reads LocalDensity; a null or unparsable attribute gives square corners.
 */
@Composable
private fun radiusFromHeight(radiusAttribute: String?, boxHeightPx: Float): RoundedCornerShape {
    val percent = radiusAttribute?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
    return RoundedCornerShape(with(LocalDensity.current) { (boxHeightPx * (percent / 100f)).toDp() })
}

private fun verticalControlText(text: String): String {
    // "ABC" becomes "A\nB\nC".
    return text.toCharArray().joinToString("\n")
}

private fun parseControlCommand(command: String?): String? {
    val cleaned = command?.trim()
    if (cleaned.isNullOrEmpty() || cleaned == "0") return null
    return cleaned
}

/**
 * Forwards the name to CommandDispatcher unchanged.
 */
private fun executeControlCommand(commandName: String) {
    CommandDispatcher.send(commandName)
}
