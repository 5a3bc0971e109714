/*
 * Decodes a media item's uri into a bitmap; an unopenable stream, failed decode or any thrown
 * exception yields null.
 */
package com.example.autonica.ui.elements

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun loadMediaBitmap(context: Context, media: GalleryMediaItem): Bitmap? {
    return try {
        context.contentResolver.openInputStream(media.uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
    } catch (_: Exception) {
        null
    }
}
