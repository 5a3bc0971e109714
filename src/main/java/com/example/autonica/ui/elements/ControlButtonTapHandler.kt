/*
 * Handles presses on a control button. Each press thickens the border and starts a coroutine in
 * repeatScope that fires the step callback after repeatDelay and then every repeatInterval. On
 * release that coroutine is cancelled. A release before repetition began fires one step. The
 * callback is read through currentOnStep at each call, so the latest lambda runs.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ControlButtonTapHandler(
    private val activeBorder: Float,
    private val repeatScope: CoroutineScope,
    private val border: ControlBorderData,
    private val borderWidth: MutableState<Float>,
    private val repeatDelay: Long,
    private val repeatInterval: Long,
    private val currentOnStep: State<() -> Unit>,
    private val resetCounter: MutableLongState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                borderWidth.value = activeBorder

                val repeatStarted = Ref.BooleanRef()
                val repeatJob = repeatScope.launch {
                    // The repeatStarted flag shared with this job tells the code after release
                    // whether a step already fired.
                    repeatJob(
                        repeatDelay,
                        repeatStarted,
                        repeatInterval,
                        currentOnStep
                    )
                }

                val success = tryAwaitRelease()
                repeatJob.cancel()

                // A short press that never reached the repeat phase still counts as one step
                if (success && !repeatStarted.element) {
                    currentOnStep.value.invoke()
                }

                if (success) {
                    // A completed release only bumps the counter, leaving the thick border in
                    // place.
                    resetCounter.longValue = resetCounter.longValue + 1
                } else {
                    // A cancelled press skips the counter and restores the resting width instead.
                    borderWidth.value = border.width
                }
            }
        )
    }
}
