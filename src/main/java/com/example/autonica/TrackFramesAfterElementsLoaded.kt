/*
 * Once elements exist, reports the next composed frame of the current page to both timing
 * trackers.
 */
package com.example.autonica

import androidx.compose.runtime.withFrameNanos

suspend fun MainActivity.trackFramesAfterElementsLoaded() {
    if (elements.isNotEmpty()) {
        withFrameNanos {
            ComposeTimingTracker.firstFrame(currentPage)
            NavigationTimingTracker.composeFrame(currentPage)
        }
    }
}
