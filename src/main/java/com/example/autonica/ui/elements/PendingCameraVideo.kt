package com.example.autonica.ui.elements

import java.io.File

/**
 * File-private: only code in this source file can construct it.
 */
private data class PendingCameraVideo(
    val tempFile: File,
    val targetFolder: String,
    val targetName: String
)
