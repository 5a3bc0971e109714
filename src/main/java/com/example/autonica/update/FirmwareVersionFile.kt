package com.example.autonica.update

// ============================================================================
// Данные
// ============================================================================

data class FirmwareVersionFile(
    val deviceType: String,
    val version: String,
    val relativePath: String,
    val modified: Long,
    val size: Long
)
