/*
 * Writes each non-null CommandMessage value into the shared maximum state, which the drag handler
 * reads as the top of its range. Null emissions are ignored, so the last known maximum stays in
 * place.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.autonica.commands.CommandMessage
import kotlinx.coroutines.flow.FlowCollector

private class SliderMaximumCollector(
    private val sliderName: String,
    private val commandName: String,
    private val maximum: MutableState<Float?>
) : FlowCollector<CommandMessage?> {
    override suspend fun emit(value: CommandMessage?) {
        if (value != null) {
            maximum.value = value.value
            Log.d(
                "AUTONICA_SLIDER_STATE",
                "RX S_MAX name=$sliderName command=$commandName value=${value.value}"
            )
        }
    }
}
