/*
 * Handles one press of a button element inside a pointer gesture. When the button is active, it
 * shows the active border, marks the button held and sends the hold command at once. It then
 * resends that command every holdPeriod milliseconds until the press ends. Afterwards it either
 * bumps resetCounter on a release or restores the normal border on a cancel.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.example.autonica.commands.ButtonCommandDispatcher

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.buttonPressHandler(
    pressOffset: Offset,
    // Constant values passed from ButtonElement ----------------------------------------------------
    activeBorderWidth: Float,
    holdCommandText: String?,
    normalBorder: ButtonBorderData,
    // Mutable states passed from ButtonElement -----------------------------------------------------
    longPressTriggered: MutableState<Boolean>,
    isActive: MutableState<Boolean>,
    borderWidth: MutableState<Float>,
    isHeld: MutableState<Boolean>,
    // Delay between repeated hold commands while the button is pressed
    holdPeriod: Long,
    // Counter incremented when a press ends with a normal release ----------------------------------
    resetCounter: MutableLongState
) {
    // The flag is cleared at the start of every press, whatever the earlier press left.
    longPressTriggered.value = false

    if (isActive.value) {
        borderWidth.value = activeBorderWidth
        isHeld.value = true

        if (!holdCommandText.isNullOrBlank()) {
            ButtonCommandDispatcher.send(holdCommandText)
        }
    }
    var released = false

    // coroutineScope returns only after the launched repeat job finishes, so the cancel in the
    // finally block is what lets it return.
    coroutineScope {
        val repeatJob = if (isActive.value && !holdCommandText.isNullOrBlank()) {
            launch {
                delay(holdPeriod)

                while (isActive.value) {
                    ButtonCommandDispatcher.send(holdCommandText)
                    delay(holdPeriod)
                }
            }
        } else {
            null
        }

        try {
            // True on a normal release, false when the gesture is cancelled.
            released = tryAwaitRelease()
        } finally {
            // Runs on cancellation too, so repeats stop and isHeld clears on every exit path.
            repeatJob?.cancel()
            isHeld.value = false
        }
    }

    if (isActive.value) {
        if (released) {
            resetCounter.longValue = resetCounter.longValue + 1
        } else {
            borderWidth.value = normalBorder.width
        }
    }
}
