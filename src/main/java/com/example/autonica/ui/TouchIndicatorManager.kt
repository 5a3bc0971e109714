/*
 * Turns touch MotionEvents into one observable point for an on-screen indicator. onMotionEvent is
 * the only writer of the shared state, which collectors read through state.
 */
package com.example.autonica.ui

import android.view.MotionEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object TouchIndicatorManager {
    data class TouchState(
        val visible: Boolean = false,
        val x: Float = 0f,
        val y: Float = 0f
    )

    private val _state = MutableStateFlow(TouchState())
    val state = _state.asStateFlow()

    fun onMotionEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_MOVE -> {
                // For POINTER_DOWN this picks the new pointer; for DOWN and MOVE actionIndex is 0,
                // so the first pointer is tracked.
                val pointerIndex = event.actionIndex.coerceIn(0, event.pointerCount - 1)
                _state.value = TouchState(
                    visible = true,
                    x = event.getX(pointerIndex),
                    y = event.getY(pointerIndex)
                )
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP -> {
                // Keeps the last x and y, so the indicator hides where it was. Any lifted pointer
                // hides it until the next down or move.
                _state.value = _state.value.copy(visible = false)
            }
        }
    }
}
