package com.example.autonica

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Связывает фазы одного клика по монотонному таймеру Android
 * (SystemClock.elapsedRealtimeNanos). Хранится не более одного перехода на фазу:
 * CLICK и NAV_REQUEST используют pending, PAGE_STATE_APPLY переносит тот же экземпляр в
 * pendingCompose до COMPOSE. Новый клик замещает предыдущий pending.
 */
internal object NavigationTimingTracker {
    private val nextId = AtomicLong()
    @Volatile private var pending: NavigationTiming? = null
    @Volatile private var pendingCompose: Pair<String, NavigationTiming>? = null

    fun click(page: String) {
        val timing = NavigationTiming(nextId.incrementAndGet(), page, SystemClock.elapsedRealtimeNanos())
        pending = timing
        timing.log("CLICK")
    }

    fun navigationRequest(page: String): NavigationTiming {
        // The click's instance is reused only for the same page; otherwise the request gets a
        // fresh id and start time.
        val existing = pending?.takeIf { it.requestedPage == page }
        val timing = existing ?: NavigationTiming(
            id = nextId.incrementAndGet(),
            requestedPage = page,
            startedNanos = SystemClock.elapsedRealtimeNanos()
        )
        // Clears pending only when it was consumed, so a click for another page keeps waiting.
        if (pending === timing) pending = null
        timing.log("NAV_REQUEST", page)
        return timing
    }

    fun pageStateApplied(page: String, timing: NavigationTiming) {
        pendingCompose = page to timing
        timing.log("PAGE_STATE_APPLY", page)
        ComposeTimingTracker.stateReceived(timing, page)
    }

    fun composeFrame(page: String) {
        pendingCompose?.takeIf { it.first == page }?.let { pair ->
            pair.second.log("COMPOSE", page)
            // Identity check keeps a newer pair stored meanwhile by pageStateApplied.
            if (pendingCompose === pair) pendingCompose = null
        }
    }
}
