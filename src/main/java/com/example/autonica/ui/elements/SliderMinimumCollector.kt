/*
 * Writes each non-null CommandMessage value into the shared minimum state, which the drag handler
 * reads as the bottom of its range. Null emissions are ignored, so the last known minimum stays in
 * place.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.autonica.commands.CommandMessage
import kotlinx.coroutines.flow.FlowCollector

private class SliderMinimumCollector(
    private val sliderName: String,
    private val commandName: String,
    private val minimum: MutableState<Float?>
) : FlowCollector<CommandMessage?> {
    override suspend fun emit(value: CommandMessage?) {
        if (value != null) {
            minimum.value = value.value
            Log.d(
                "AUTONICA_SLIDER_STATE",
                "RX S_MIN name=$sliderName command=$commandName value=${value.value}"
            )
        }
    }
}
