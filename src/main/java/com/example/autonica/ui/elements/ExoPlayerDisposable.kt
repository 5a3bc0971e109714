/*
 * Releases the wrapped ExoPlayer when the owning Compose disposable effect is disposed.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
