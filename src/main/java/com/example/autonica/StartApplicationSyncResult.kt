package com.example.autonica

import com.example.autonica.resources.SyncManager

/**
 * Runs SyncManager.synchronize and returns its result as it is, for application start.
 */
internal suspend fun MainActivity.startApplicationSyncResult(): SyncManager.SyncResult =
    SyncManager.synchronize()
