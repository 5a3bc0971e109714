/*
 * Describes one media file: folder, name, content uri, MIME type, byte size and modified seconds.
 */
package com.example.autonica.ui.elements

import android.net.Uri

internal data class GalleryMediaItem(
    val relativeFolder: String,
    val name: String,
    val uri: Uri,
    val mimeType: String,
    val sizeBytes: Long,
    val dateModifiedSeconds: Long
)
