/*
 * Pairs a temporary file with its target folder and name; instances compare equal when all three
 * match.
 */
package com.example.autonica.ui.elements

import java.io.File

data class PendingCameraPhoto(
    val tempFile: File,
    val targetFolder: String,
    val targetName: String
)
