package com.example.autonica

import com.example.autonica.resources.SyncManager

/**
 * Runs SyncManager.synchronize and returns its result as it is, for background sync.
 */
internal suspend fun MainActivity.startBackgroundSyncResult(): SyncManager.SyncResult =
    SyncManager.synchronize()
