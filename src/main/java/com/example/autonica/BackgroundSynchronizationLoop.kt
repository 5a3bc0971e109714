/*
 * Loops forever: after an optional start delay, each pass syncs on the IO dispatcher, logs the
 * result, then waits before the next pass.
 */
package com.example.autonica

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runBackgroundSynchronization(initialDelayMillis: Long) {
    if (initialDelayMillis > 0L) delay(initialDelayMillis)
    while (true) {
        val result = withContext(Dispatchers.IO) { syncResult() }
        logSyncResult(result)
        if (result.success) {
            // Resources are reapplied only when this pass downloaded or deleted something; a
            // success with no changes skips that step.
            if (result.downloaded > 0 || result.deleted > 0) applySynchronizedResources()
            // Следующая синхронизация через час
            delay(MainActivity.SYNC_INTERVAL_MILLIS)
        } else {
            // Повтор после ошибки через 5 минут
            delay(MainActivity.SYNC_RETRY_MILLIS)
        }
    }
}
