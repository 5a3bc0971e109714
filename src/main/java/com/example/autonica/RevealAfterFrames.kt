package com.example.autonica

import androidx.compose.runtime.withFrameNanos

suspend fun MainActivity.revealAfterFrames() {
    // While loading, pageReadyForReveal stays unchanged until a later call.
    if (loading) return
    // Wait for two frames before marking the page ready for reveal
    withFrameNanos { }
    withFrameNanos { }
    pageReadyForReveal = true
}
