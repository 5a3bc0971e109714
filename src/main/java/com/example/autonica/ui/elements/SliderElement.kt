/*
 * Renders a slider from an XML element's attributes and keeps its value in step with a controller.
 * Lower and upper limits and a requested value arrive as flows from CommandDispatcher.fullState,
 * keyed by command codes, and are held in Compose state. A clamped displayValue is derived from
 * them whenever the user is not dragging. During a drag, touches write displayValue directly, a
 * loop sends changed values every period, and a final value is sent on release. A separate loop
 * resends the shown value every second, and complete state is published to SliderStateStore, which
 * can push values back through a registered handler.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.commands.SliderCommandDispatcher
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun SliderElement(
    element: XmlElement,
    modifier: Modifier
) {
    // Missing attributes become empty strings. The empty minAttribute, maxAttribute and
    // setAttribute values below skip the command lookup entirely, leaving those codes null.
    val name = element.attributes["name"]?.trim().orEmpty()
    val command = element.attributes["command"]?.trim().orEmpty()

    val minAttribute = element.attributes["minAttribute"]?.trim().orEmpty()
    val maxAttribute = element.attributes["maxAttribute"]?.trim().orEmpty()
    val setAttribute = element.attributes["setAttribute"]?.trim().orEmpty()

    // Any value other than "vertical" is laid out and handled as horizontal. Because of the
    // lowercase step, "Vertical" still counts as vertical.
    val orientation = element.attributes["orientation"]
        ?.trim()
        ?.lowercase()
        ?: "horizontal"

    // Period is in milliseconds. A non-numeric value falls back to 100, and zero or negative
    // values are raised to 1.
    val period = element.attributes["period"]
        ?.trim()
        ?.toLongOrNull()
        ?.coerceAtLeast(1L)
        ?: 100L

    // Each of these stays null unless the attribute parses as a float. The effects below do
    // nothing until limits and value are all non-null.
    val initialMin = element.attributes["min"]?.trim()?.toFloatOrNull()
    val initialMax = element.attributes["max"]?.trim()?.toFloatOrNull()
    val initialValue = element.attributes["value"]?.trim()?.toFloatOrNull()

    /**
     * Raw limits may arrive in either order; they are ordered with min/max where used.
     */
    var rawMin by remember(element.attributes["name"], command, initialMin) {
        mutableStateOf(initialMin)
    }

    var rawMax by remember(element.attributes["name"], command, initialMax) {
        mutableStateOf(initialMax)
    }

    // displayValue is what gets drawn and sent. requestedValue holds the last value asked for by
    // the controller or by the end of a drag.
    var displayValue by remember(element.attributes["name"], command, initialValue) {
        mutableStateOf(initialValue)
    }

    var requestedValue by remember(element.attributes["name"], command, initialValue) {
        mutableStateOf(initialValue)
    }

    // While true, incoming set values are stored but do not move the thumb.
    var userIsDragging by remember {
        mutableStateOf(false)
    }

    // NaN means no sent value is known, so the next change comparison always sends.
    var lastRequestedValueSentToController by remember {
        mutableFloatStateOf(Float.NaN)
    }

    // Gives the endless send loops the latest displayValue on each tick without restarting them.
    val currentDisplayValueForPeriod = rememberUpdatedState(displayValue)

    LaunchedEffect(name, command) {
        Log.d(
            "AUTONICA_SLIDER_STATE",
            "INIT name=$name command=$command xmlMin=$initialMin xmlMax=$initialMax xmlValue=$initialValue"
        )
    }

    // Publishes to SliderStateStore on every change of value or limits, but only once all three
    // are known. Limits are passed in ascending order.
    LaunchedEffect(
        name,
        displayValue,
        rawMin,
        rawMax
    ) {
        val currentMin = rawMin
        val currentMax = rawMax
        val currentValue = displayValue

        if (
            currentMin != null &&
            currentMax != null &&
            currentValue != null
        ) {
            SliderStateStore.update(
                name,
                currentValue,
                min(currentMin, currentMax),
                max(currentMin, currentMax),
                command,
                setAttribute
            )
        }
    }

    // Lookups run on every recomposition. A null commandCode disables all three listeners below.
    val commandCode = CommandManager.getCommand(command)

    val minCommandCode = minAttribute
        .takeIf { it.isNotEmpty() }
        ?.let { CommandManager.getCommand(it) }

    val maxCommandCode = maxAttribute
        .takeIf { it.isNotEmpty() }
        ?.let { CommandManager.getCommand(it) }

    val setCommandCode = setAttribute
        .takeIf { it.isNotEmpty() }
        ?.let { CommandManager.getCommand(it) }

    // Restarts collection whenever either code changes. A null message or value clears rawMin,
    // which stops the thumb from being drawn or dragged.
    LaunchedEffect(commandCode, minCommandCode) {
        if (commandCode == null || minCommandCode == null) return@LaunchedEffect

        CommandDispatcher
            .fullState(
                commandCode,
                minCommandCode
            )
            .collect { message ->
                rawMin = message?.value

                Log.d(
                    "AUTONICA_SLIDER_STATE",
                    "MIN_RX name=$name command=$command value=${message?.value}"
                )
            }
    }

    LaunchedEffect(commandCode, maxCommandCode) {
        if (commandCode == null || maxCommandCode == null) return@LaunchedEffect

        CommandDispatcher
            .fullState(
                commandCode,
                maxCommandCode
            )
            .collect { message ->
                rawMax = message?.value

                Log.d(
                    "AUTONICA_SLIDER_STATE",
                    "MAX_RX name=$name command=$command value=${message?.value}"
                )
            }
    }

    // Incoming set values update requestedValue, and the derive effect below turns that into
    // displayValue.
    LaunchedEffect(commandCode, setCommandCode) {
        if (commandCode == null || setCommandCode == null) return@LaunchedEffect

        CommandDispatcher
            .fullState(
                commandCode,
                setCommandCode
            )
            .collect { message ->
                val value = message?.value
                requestedValue = value

                // During a drag the send baseline is left alone, so the periodic loop still
                // compares against what the drag itself last sent.
                if (!userIsDragging && value != null) {
                    lastRequestedValueSentToController = value
                }

                Log.d(
                    "AUTONICA_SLIDER_STATE",
                    "SET_RX name=$name command=$command value=$value"
                )
            }
    }

    // Re-runs on each change of limits, request or dragging, and derives displayValue while idle.
    LaunchedEffect(
        rawMin,
        rawMax,
        requestedValue,
        userIsDragging
    ) {
        val currentMin = rawMin
        val currentMax = rawMax
        val currentRequestedValue = requestedValue

        if (
            currentMin == null ||
            currentMax == null ||
            currentRequestedValue == null
        ) {
            Log.d(
                "AUTONICA_SLIDER_STATE",
                "WAIT name=$name command=$command min=$currentMin max=$currentMax requested=$currentRequestedValue"
            )

            return@LaunchedEffect
        }

        // The request is clamped into the ordered limits. For example, with rawMin 10, rawMax 0
        // and a request of 15, the display becomes 10.
        if (!userIsDragging) {
            displayValue = currentRequestedValue.coerceIn(
                minOf(currentMin, currentMax),
                maxOf(currentMin, currentMax)
            )
        }

        Log.d(
            "AUTONICA_SLIDER_STATE",
            "READY name=$name command=$command rawMin=$currentMin rawMax=$currentMax requested=$currentRequestedValue display=$displayValue"
        )
    }

    /**
     * Resends the current value once per second.
     */
    LaunchedEffect(command, setAttribute, setCommandCode) {
        // Runs for the life of the composition whenever a set command exists, including during
        // drags.
        if (command.isEmpty() || setCommandCode == null) {
            return@LaunchedEffect
        }

        // Ends only when the effect is cancelled by a key change or by leaving composition.
        while (true) {
            delay(1000L)

            val valueToSend = currentDisplayValueForPeriod.value

            if (valueToSend != null) {
                Log.d(
                    "AUTONICA_SLIDER_TX",
                    "1S command=$command value=$valueToSend attribute=S_SET"
                )

                // The send result is not used here, so the change baseline is not updated by these
                // resends.
                SliderCommandDispatcher.send(
                    command,
                    valueToSend,
                    setAttribute
                )
            }
        }
    }

    /**
     * While dragging, sends the current value every period if it changed since the last send.
     */
    LaunchedEffect(
        userIsDragging,
        period,
        command,
        setAttribute,
        setCommandCode
    ) {
        // A change of userIsDragging restarts this effect, so a release cancels the loop during
        // its pending delay.
        if (!userIsDragging) {
            return@LaunchedEffect
        }

        while (userIsDragging) {
            delay(period)

            val valueToSend = currentDisplayValueForPeriod.value

            // Only changes larger than 0.000001 are sent. Moving from 42.5 to 42.5000001 sends
            // nothing, while 42.5 to 43 sends.
            if (
                valueToSend != null &&
                command.isNotEmpty() &&
                setCommandCode != null &&
                (
                    lastRequestedValueSentToController.isNaN() ||
                    abs(valueToSend - lastRequestedValueSentToController) > 0.000001f
                )
            ) {
                Log.d(
                    "AUTONICA_SLIDER_TX",
                    "PERIOD command=$command value=$valueToSend attribute=S_SET period=${period}ms"
                )

                val sent = SliderCommandDispatcher.send(
                    command,
                    valueToSend,
                    setAttribute
                )

                // The baseline moves only on a successful send, so a failed value is retried on
                // the next period.
                if (sent) {
                    lastRequestedValueSentToController = valueToSend
                }
            }
        }
    }

    // Only the text before the first comma of the background attribute is read as the colour.
    val backgroundColor = parseSliderColor(
        element.attributes["background"]?.substringBefore(","),
        Color.Transparent
    )

    val borderConfig = parseSliderBorder(
        element.attributes["border"] ?: "0"
    )

    // A trailing percent sign is stripped and the number is used as dp, so "50%" gives a 50 dp
    // corner radius.
    val cornerRadius = element.attributes["radius"]
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceAtLeast(0f)
        ?: 0f

    val trackColor = parseSliderColor(element.attributes["trackColor"], Color(0xFF606060))
    val thumbColor = parseSliderColor(element.attributes["thumbColor"], Color(0xFFE00000))

    // Used as the stroke width in canvas pixels, at least 1, default 3.
    val trackWidth = element.attributes["trackWidth"]
        ?.trim()
        ?.toFloatOrNull()
        ?.coerceAtLeast(1f)
        ?: 3f

    // Used directly as the thumb circle's radius in pixels, at least 4, default 12.
    val thumbSize = element.attributes["thumbSize"]
        ?.trim()
        ?.toFloatOrNull()
        ?.coerceAtLeast(4f)
        ?: 12f

    // Maps a touch position inside the slider to a value between minValue and maxValue.
    fun valueFromPosition(
        position: Offset,
        width: Float,
        height: Float,
        minValue: Float,
        maxValue: Float
    ): Float {
        // Equal limits give a zero range, so every touch maps to minValue.
        val range = maxValue - minValue

        if (range <= 0f) {
            return minValue
        }

        // Vertical sliders invert y so the top is the maximum. For example, with height 200 and y
        // 50, the ratio is 0.75, which maps to 75 on a 0–100 range.
        val ratio = if (orientation == "vertical") {
            (1f - position.y / height.coerceAtLeast(1f)).coerceIn(0f, 1f)
        } else {
            (position.x / width.coerceAtLeast(1f)).coerceIn(0f, 1f)
        }

        return minValue + range * ratio
    }

    // Sends the current value unless it equals the last value sent.
    fun sendFinalValue(): Boolean {
        // Returns false when the slider is not ready to send, and true when the value is
        // unchanged, with no send attempted.
        val value = displayValue

        if (
            value == null ||
            rawMin == null ||
            rawMax == null ||
            command.isEmpty() ||
            setCommandCode == null
        ) {
            return false
        }

        // The negated comparison treats a difference of up to 0.000001 as already sent.
        if (
            !lastRequestedValueSentToController.isNaN() &&
            !(abs(value - lastRequestedValueSentToController) > 0.000001f)
        ) {
            return true
        }

        Log.d(
            "AUTONICA_SLIDER_TX",
            "command=$command value=$value attribute=S_SET"
        )

        val sent = SliderCommandDispatcher.send(
            command,
            value,
            setAttribute
        )

        // Recording only successful sends lets a later call retry the same value.
        if (sent) {
            lastRequestedValueSentToController = value
        }

        return sent
    }

    // Registers under the name so outside code can set the value. The lambda reads the state
    // delegates at call time, so it sees current limits and value.
    DisposableEffect(name) {
        val requestHandler: (Float) -> Boolean = { value ->
            val currentMin = rawMin
            val currentMax = rawMax
            val currentValue = displayValue

            if (currentMin != null && currentMax != null && currentValue != null) {
                // Requests are clamped into the ordered limits. A request of 150 on a 0–100 slider
                // becomes 100.
                val clamped = value.coerceIn(
                    min(currentMin, currentMax),
                    max(currentMin, currentMax)
                )

                // A value already shown counts as success without sending.
                if (abs(clamped - currentValue) <= 0.000001f) {
                    true
                } else {
                    requestedValue = clamped
                    displayValue = clamped
                    // Clearing the baseline forces sendFinalValue past its unchanged-value
                    // shortcut.
                    lastRequestedValueSentToController = Float.NaN
                    sendFinalValue()
                }
            } else {
                // Returns false until limits and value are all known.
                false
            }
        }

        SliderStateStore.registerRequestHandler(name, requestHandler)

        onDispose {
            SliderStateStore.unregisterRequestHandler(name, requestHandler)
        }
    }

    // Local copies give the draw and gesture code a single consistent snapshot of the limits.
    val safeMin = rawMin
    val safeMax = rawMax

    val safeRangeMin = if (safeMin != null && safeMax != null) {
        minOf(safeMin, safeMax)
    } else {
        null
    }

    val safeRangeMax = if (safeMin != null && safeMax != null) {
        maxOf(safeMin, safeMax)
    } else {
        null
    }

    val drawValue = displayValue

    val canDraw = safeRangeMin != null && safeRangeMax != null && drawValue != null

    Box(
        modifier = modifier
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(cornerRadius.dp)
            )
            .border(
                width = borderConfig.width.dp,
                color = borderConfig.color,
                shape = RoundedCornerShape(cornerRadius.dp)
            )
    ) {
        // Gestures are attached only when the slider can be drawn. The pointerInput keys restart
        // the detector when the range or send settings change.
        Canvas(
            modifier = if (canDraw) {
                Modifier
                    .fillMaxSize()
                    .pointerInput(
                        orientation,
                        safeRangeMin,
                        safeRangeMax,
                        period,
                        command,
                        setAttribute,
                        setCommandCode
                    ) {
                        detectDragGestures(
                            onDragStart = { _ ->
                                userIsDragging = true
                                lastRequestedValueSentToController = displayValue ?: Float.NaN

                                Log.d(
                                    "AUTONICA_SLIDER_TOUCH",
                                    "IndicatorStart name=$name command=$command value=$displayValue"
                                )
                            },

                            onDragEnd = {
                                requestedValue = displayValue
                                userIsDragging = false
                                sendFinalValue()

                                Log.d(
                                    "AUTONICA_SLIDER_TOUCH",
                                    "IndicatorEnd name=$name command=$command value=$displayValue"
                                )
                            },

                            onDragCancel = {
                                requestedValue = displayValue
                                userIsDragging = false
                                sendFinalValue()

                                Log.d(
                                    "AUTONICA_SLIDER_TOUCH",
                                    "IndicatorCancel name=$name command=$command value=$displayValue"
                                )
                            },

                            onDrag = { change, _ ->
                                change.consume()

                                val currentMin = rawMin
                                val currentMax = rawMax

                                if (currentMin != null && currentMax != null) {
                                    // The size here is the gesture area in pixels. Positions
                                    // outside it are clamped to the ends by valueFromPosition.
                                    val newValue = valueFromPosition(
                                        change.position,
                                        size.width.toFloat(),
                                        size.height.toFloat(),
                                        minOf(currentMin, currentMax),
                                        maxOf(currentMin, currentMax)
                                    )

                                    displayValue = newValue

                                    Log.d(
                                        "AUTONICA_SLIDER_TOUCH",
                                        "IndicatorMove name=$name command=$command value=$newValue orientation=$orientation"
                                    )
                                }
                            }
                        )
                    }
            } else {
                Modifier.fillMaxSize()
            }
        ) {
            // Stays 0 for a zero range, which places the thumb at the left end, or at the bottom
            // when vertical.
            var ratio = 0f

            if (orientation == "vertical") {
                val centerX = size.width / 2f

                drawLine(
                    color = trackColor,
                    start = Offset(centerX, 0f),
                    end = Offset(centerX, size.height),
                    strokeWidth = trackWidth
                )
            } else {
                val centerY = size.height / 2f

                drawLine(
                    color = trackColor,
                    start = Offset(0f, centerY),
                    end = Offset(size.width, centerY),
                    strokeWidth = trackWidth
                )
            }

            val minValue = safeRangeMin
            val maxValue = safeRangeMax
            val currentValue = drawValue

            if (minValue != null && maxValue != null && currentValue != null) {
                val range = maxValue - minValue

                if (!(range <= 0f)) {
                    ratio = ((currentValue - minValue) / range).coerceIn(0f, 1f)
                }

                val center = if (orientation == "vertical") {
                    // Vertical placement inverts the ratio, so the maximum sits at the top,
                    // matching valueFromPosition.
                    Offset(size.width / 2f, size.height * (1f - ratio))
                } else {
                    Offset(size.width * ratio, size.height / 2f)
                }

                drawCircle(
                    color = thumbColor,
                    radius = thumbSize,
                    center = center
                )
            }
        }
    }
}

/**
 * Reads the first whitespace-separated token as the width, with an optional "px" suffix, and the
 * last token as the colour. "2px #336699" gives width 2. A lone "2" gives width 2, but its colour
 * parses from "2" and falls back to transparent.
 */
private fun parseSliderBorder(
    value: String
): SliderBorder {
    val trimmed = value.trim()

    if (trimmed.isEmpty() || trimmed == "0") {
        return SliderBorder(
            width = 0f,
            color = Color.Transparent
        )
    }

    val parts = trimmed.split(Regex("\\s+"))

    return SliderBorder(
        width = parts.getOrNull(0)
            ?.removeSuffix("px")
            ?.toFloatOrNull()
            ?: 0f,

        color = parseSliderColor(
            parts.lastOrNull(),
            Color.Transparent
        )
    )
}

/**
 * A null value returns the fallback, while empty or "0" returns transparent regardless of the
 * fallback.
 */
private fun parseSliderColor(
    value: String?,
    fallback: Color
): Color {
    if (value == null) {
        return fallback
    }

    val trimmed = value.trim()

    if (trimmed.isEmpty() || trimmed == "0") {
        return Color.Transparent
    }

    return try {
        val hex = trimmed.removePrefix("#")

        when (hex.length) {
            // Six hex digits get full opacity, so "#336699" becomes 0xFF336699. Eight digits are
            // read with their own leading alpha byte.
            6 -> Color(hex.toLong(16) or 0xFF000000L)
            8 -> Color(hex.toLong(16))
            else -> fallback
        }
    } catch (_: Exception) {
        // A parse failure, such as a non-hex character, returns the fallback instead of throwing.
        fallback
    }
}
