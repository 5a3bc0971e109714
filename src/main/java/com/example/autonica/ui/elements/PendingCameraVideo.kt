/*
 * Pairs a temporary file with its target folder and name, visible only within this module.
 */
package com.example.autonica.ui.elements

import java.io.File

internal data class PendingCameraVideo(
    val tempFile: File,
    val targetFolder: String,
    val targetName: String
)
