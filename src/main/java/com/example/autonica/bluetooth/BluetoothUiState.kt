/*
 * Holds one app-wide Bluetooth connection state as a StateFlow that starts at DISCONNECTED, and
 * update() replaces it by mapping a BluetoothClassicManager state to the same-named State here.
 */
package com.example.autonica.bluetooth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BluetoothUiState {
    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state.asStateFlow()

    fun update(state: BluetoothClassicManager.State) {
        // The when is an expression, so it must cover every manager state, and a new manager state
        // will not compile until it is mapped here.
        _state.value = when (state) {
            BluetoothClassicManager.State.DISCONNECTED -> State.DISCONNECTED
            BluetoothClassicManager.State.CONNECTING -> State.CONNECTING
            BluetoothClassicManager.State.CONNECTED -> State.CONNECTED
        }
    }
}
