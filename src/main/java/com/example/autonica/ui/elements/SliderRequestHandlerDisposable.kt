/*
 * Removes the handler from SliderStateStore when its DisposableEffect is disposed. The same lambda
 * instance that was registered must be passed in.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.DisposableEffectResult

private class SliderRequestHandlerDisposable(
    private val sliderName: String,
    private val requestHandler: (Float) -> Boolean
) : DisposableEffectResult {
    override fun dispose() {
        SliderStateStore.unregisterRequestHandler(sliderName, requestHandler)
    }
}
