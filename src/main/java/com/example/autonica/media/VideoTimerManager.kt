/*
 * Tracks one recording's duration as read-only state flows: start stamps a monotonic start time,
 * stop freezes the elapsed value, and reset clears everything.
 */
package com.example.autonica.media

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object VideoTimerManager {
    private val _running = MutableStateFlow(false)
    val running = _running.asStateFlow()

    private val _startedAtMs = MutableStateFlow(0L)
    val startedAtMs = _startedAtMs.asStateFlow()

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs = _elapsedMs.asStateFlow()

    fun start() {
        _elapsedMs.value = 0L
        _startedAtMs.value = SystemClock.elapsedRealtime()
        _running.value = true
    }

    fun stop() {
        if (_running.value) {
            // Only a running timer updates elapsed, so a second stop keeps the value. For example,
            // a start at 10,000 ms and a stop at 12,500 ms give 2,500 ms.
            _elapsedMs.value = (SystemClock.elapsedRealtime() - _startedAtMs.value).coerceAtLeast(0L)
        }
        _running.value = false
    }

    fun reset() {
        _running.value = false
        _startedAtMs.value = 0L
        _elapsedMs.value = 0L
    }
}
