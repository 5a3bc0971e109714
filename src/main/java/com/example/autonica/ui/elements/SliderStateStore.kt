/*
 * Keeps one observable slider state per name and routes value requests by name to a handler.
 * Writers publish with update, readers collect state(name), and requestValue passes a finite value
 * to the handler last registered under that name.
 */
package com.example.autonica.ui.elements

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SliderStateStore {
    private val states = mutableMapOf<String, MutableStateFlow<SliderState>>()
    private val requestLock = Any()
    private val requestHandlers = mutableMapOf<String, (Float) -> Boolean>()

    fun state(name: String): StateFlow<SliderState> {
        // Creates a default state on first read, so observers can subscribe before any update;
        // unlike update, a blank name is not rejected here.
        return states.getOrPut(name) { MutableStateFlow(SliderState()) }
    }

    fun update(
        name: String,
        value: Float,
        minimum: Float,
        maximum: Float,
        commandName: String,
        setAttributeName: String,
    ) {
        if (name.isBlank()) return
        val flow = states.getOrPut(name) { MutableStateFlow(SliderState()) }
        flow.value = SliderState(
            value = value,
            minimum = minimum,
            maximum = maximum,
            initialized = true,
            commandName = commandName,
            setAttributeName = setAttributeName,
        )
    }

    fun requestValue(name: String, value: Float): Boolean {
        if (name.isBlank() || value.isNaN() || value.isInfinite()) return false
        // The handler is read under the lock but run outside it, so other threads can register or
        // unregister while it runs.
        val handler = synchronized(requestLock) { requestHandlers[name] } ?: return false
        return handler(value)
    }

    internal fun registerRequestHandler(name: String, handler: (Float) -> Boolean) {
        if (name.isBlank()) return
        synchronized(requestLock) {
            requestHandlers[name] = handler
        }
    }

    internal fun unregisterRequestHandler(name: String, handler: (Float) -> Boolean) {
        synchronized(requestLock) {
            // The identity check means a stale handler unregistering after a newer one took the
            // same name leaves the newer one in place.
            if (requestHandlers[name] === handler) {
                requestHandlers.remove(name)
            }
        }
    }
}
