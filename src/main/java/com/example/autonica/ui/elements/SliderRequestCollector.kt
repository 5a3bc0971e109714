/*
 * Applies incoming values to requestedValue only while no drag is in progress, so the touch
 * position wins during a drag. Messages that arrive mid-drag are dropped, not queued.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.autonica.commands.CommandMessage
import kotlinx.coroutines.flow.FlowCollector

private class SliderRequestCollector(
    private val sliderName: String,
    private val commandName: String,
    private val dragging: MutableState<Boolean>,
    private val requestedValue: MutableState<Float?>,
    private val lastSentValue: MutableFloatState
) : FlowCollector<CommandMessage?> {
    override suspend fun emit(value: CommandMessage?) {
        if (value != null && !dragging.value) {
            requestedValue.value = value.value
            // Resetting to NaN means the next drag end always sends, even when its value equals
            // what was sent before this external value.
            lastSentValue.floatValue = Float.NaN
            Log.d(
                "AUTONICA_SLIDER_STATE",
                "RX S_SET name=$sliderName command=$commandName value=${value.value}"
            )
        }
    }
}
