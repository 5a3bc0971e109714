package com.example.autonica

import android.os.SystemClock
import android.util.Log
import java.util.Locale

/**
 * Переносимый идентификатор одной попытки перехода. Один экземпляр проходит путь
 * CLICK -> NAV_REQUEST -> PAGE_STATE_APPLY -> COMPOSE, поэтому разрывы между фазами
 * измеряются для конкретного клика. Экземпляр
 * неизменяемый и не содержит ссылок на Activity/Compose-объекты; позицию последней
 * фазы хранит только NavigationTimingTracker.
 */
internal data class NavigationTiming(
    val id: Long,
    val requestedPage: String,
    val startedNanos: Long
) {
    fun log(stage: String, page: String = requestedPage, durationNanos: Long? = null) {
        // Milliseconds since startedNanos on the same monotonic clock; 2_500_000 ns prints as
        // +2.500ms, and Locale.US keeps the dot separator.
        val elapsedMs = (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000_000.0
        // Without a duration the suffix is empty and durationMs is left out.
        val durationSuffix = durationNanos?.let {
            " durationMs=${String.format(Locale.US, "%.3f", it / 1_000_000.0)}"
        }.orEmpty()
        Log.i(
            TAG,
            "transition=$id stage=$stage page=\"$page\" +${String.format(Locale.US, "%.3f", elapsedMs)}ms$durationSuffix"
        )
    }

    companion object {
        const val TAG = "AUTONICA_NAV_TIMING"
    }
}
