/*
 * Turns drag gestures on a canvas into values inside the shared minimum and maximum range, writing
 * each one into requestedValue and currentValue. A drag start sends its value at once through
 * SliderCommandDispatcher, moves only update state, and an end or cancel sends the final value
 * unless it matches lastSentValue. Nothing happens until minimum, maximum and currentValue are all
 * non-null. Sending also needs a non-empty commandName and a non-null attrSet. lastSentValue
 * changes only when send returns true, so a failed send at drag start is tried again at drag end.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.autonica.commands.SliderCommandDispatcher
import kotlin.math.abs

private class SliderCanvasDragHandler(
    private val sliderName: String,
    private val commandName: String,
    private val attrSet: Int?,
    private val setAttributeName: String,
    private val minimum: MutableState<Float?>,
    private val maximum: MutableState<Float?>,
    private val currentValue: MutableState<Float?>,
    private val dragging: MutableState<Boolean>,
    private val orientation: String,
    private val requestedValue: MutableState<Float?>,
    private val lastSentValue: MutableFloatState
) : PointerInputEventHandler {
    /**
     * Each callback reads size from the PointerInputScope, so positions map against the canvas
     * size at the moment of the event.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                val currentMinimum = minimum.value
                val currentMaximum = maximum.value
                val stored = currentValue.value
                if (currentMinimum != null && currentMaximum != null && stored != null) {
                    // While dragging is true, SliderRequestCollector ignores incoming values, so
                    // they cannot overwrite the position under the finger.
                    dragging.value = true
                    val nextValue = valueFromPosition(
                        orientation,
                        offset,
                        size.width,
                        size.height,
                        currentMinimum,
                        currentMaximum
                    )
                    // Both states get the touched value, so a tap with no movement still moves the
                    // slider.
                    requestedValue.value = nextValue
                    currentValue.value = nextValue
                    Log.d(
                        "AUTONICA_SLIDER_STATE",
                        "DRAG_START name=$sliderName command=$commandName min=$currentMinimum max=$currentMaximum value=$nextValue x=${offset.x} y=${offset.y}"
                    )
                    // attrSet is only tested for null here; the attribute actually sent is
                    // setAttributeName.
                    if (commandName.isNotEmpty() && attrSet != null) {
                        Log.d(
                            "AUTONICA_SLIDER_TX",
                            "command=$commandName value=$nextValue attribute=S_SET"
                        )
                        if (SliderCommandDispatcher.send(
                                commandName,
                                nextValue,
                                setAttributeName
                            )
                        ) {
                            // Recording the value only on success lets sendFinalValue skip a
                            // duplicate send at drag end, but retry after a failure.
                            lastSentValue.floatValue = nextValue
                        }
                    }
                }
            },
            onDragEnd = {
                dragging.value = false
                Log.d(
                    "AUTONICA_SLIDER_STATE",
                    "DRAG_END name=${sliderName} command=${commandName} min=${minimum.value} max=${maximum.value} value=${currentValue.value}"
                )
                sendFinalValue(commandName, attrSet, setAttributeName, currentValue, minimum, maximum, lastSentValue)
            },
            onDragCancel = {
                dragging.value = false
                Log.d(
                    "AUTONICA_SLIDER_STATE",
                    "DRAG_CANCEL name=${sliderName} command=${commandName} min=${minimum.value} max=${maximum.value} value=${currentValue.value}"
                )
                sendFinalValue(commandName, attrSet, setAttributeName, currentValue, minimum, maximum, lastSentValue)
            },
            onDrag = { change, _ ->
                val currentMinimum = minimum.value
                val currentMaximum = maximum.value
                val stored = currentValue.value
                if (currentMinimum != null && currentMaximum != null && stored != null) {
                    // Uses the absolute pointer position rather than the drag delta. Moves send no
                    // commands; only the start and the end of a drag transmit.
                    val nextValue = valueFromPosition(
                        orientation,
                        change.position,
                        size.width,
                        size.height,
                        currentMinimum,
                        currentMaximum
                    )
                    requestedValue.value = nextValue
                    currentValue.value = nextValue
                    Log.d(
                        "AUTONICA_SLIDER_STATE",
                        "DRAG name=$sliderName command=$commandName min=$currentMinimum max=$currentMaximum value=$nextValue x=${change.position.x} y=${change.position.y}"
                    )
                }
            }
        )
    }
}

/**
 * Maps a touch position on a canvas of widthPx by heightPx to a value between minValue and
 * maxValue, as SliderElement's own valueFromPosition does; vertical sliders have max at the top.
 */
private fun valueFromPosition(orientation: String, position: Offset, widthPx: Int, heightPx: Int, minValue: Float, maxValue: Float): Float {
    val range = maxValue - minValue
    // An empty or inverted range pins every position to minValue.
    if (range <= 0f) return minValue
    // Dimensions are clamped to at least 1 to avoid dividing by zero before layout, and positions
    // outside the canvas clamp to the ends. With min 10, max 30 and width 200, x = 50 gives 15.
    // Vertically with height 100, y = 20 gives ratio 0.8, so 26.
    val ratio = if (orientation == "vertical") {
        (1f - position.y / heightPx.coerceAtLeast(1)).coerceIn(0f, 1f)
    } else {
        (position.x / widthPx.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    return minValue + range * ratio
}

/**
 * Sends the current value at the end of a drag unless it equals the last value sent, as
 * SliderElement's own sendFinalValue does.
 */
private fun sendFinalValue(
    commandName: String,
    attrSet: Int?,
    setAttributeName: String,
    currentValue: MutableState<Float?>,
    minimum: MutableState<Float?>,
    maximum: MutableState<Float?>,
    lastSentValue: MutableFloatState
) {
    // A missing value, a missing bound, an empty command or a null attrSet means nothing is sent.
    val value = currentValue.value ?: return
    if (minimum.value == null || maximum.value == null || commandName.isEmpty() || attrSet == null) return
    // NaN means nothing has been sent since the last external value, so a send always follows.
    // With lastSent 42.0, a value of 42.0000005 is skipped.
    if (!lastSentValue.floatValue.isNaN() && abs(value - lastSentValue.floatValue) <= 0.000001f) return
    Log.d("AUTONICA_SLIDER_TX", "command=$commandName value=$value attribute=S_SET")
    if (SliderCommandDispatcher.send(commandName, value, setAttributeName)) lastSentValue.floatValue = value
}
