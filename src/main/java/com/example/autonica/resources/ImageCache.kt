/*
 * Keeps decoded images in a thread-safe, process-wide map keyed by a path normalized under the
 * image/ folder. load checks the map, then on the IO dispatcher resolves the file through
 * ResourceManager, decodes it and stores the result, while peek only reads the map. Each load
 * reports lookup, decode and total times to ComposeTimingTracker under one token.
 */
package com.example.autonica.resources

import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.autonica.ComposeTimingTracker
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight image bitmap cache.
 */
object ImageCache {

    /**
     * Only successful decodes are stored, so a missing file or failed decode is retried on the
     * next load.
     */
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    fun peek(relativePath: String): ImageBitmap? {
        val key = normalizeKey(relativePath)
            ?: return null

        return cache[key]
    }

    suspend fun load(relativePath: String): ImageBitmap? {
        // The token is taken before the key is checked so the finally block closes it even on the
        // early null return.
        val requestToken = ComposeTimingTracker.resourceStart()

        try {
            val key = normalizeKey(relativePath)
                ?: return null

            cache[key]?.let { return it }

            return withContext(Dispatchers.IO) {
                // Rechecked on the IO thread because another load may have filled the key
                // meanwhile; two overlapping loads can still both decode, and the later assignment
                // replaces the earlier entry.
                cache[key] ?: try {
                    val fileLookupStartNanos = SystemClock.elapsedRealtimeNanos()
                    val imageFile = ResourceManager.getFile(key)

                    ComposeTimingTracker.resourceEnd(
                        token = requestToken,
                        operation = "IMAGE_FILE_LOOKUP",
                        operationStartedNanos = fileLookupStartNanos
                    )

                    if (!imageFile.isFile) {
                        null
                    } else {
                        val bitmapDecodeStartNanos = SystemClock.elapsedRealtimeNanos()
                        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)

                        ComposeTimingTracker.resourceEnd(
                            token = requestToken,
                            operation = "BITMAP_DECODE_FILE",
                            operationStartedNanos = bitmapDecodeStartNanos
                        )

                        bitmap?.asImageBitmap()?.also { image ->
                            cache[key] = image
                        }
                    }
                } catch (_: Exception) {
                    // Errors from ResourceManager, such as an uninitialized manager or a path with
                    // a .. segment, become a null result here.
                    null
                }
            }
        } finally {
            ComposeTimingTracker.resourceEnd(
                token = requestToken,
                operation = "IMAGE_LOAD_TOTAL"
            )
        }
    }

    fun remove(relativePath: String) {
        val key = normalizeKey(relativePath)
            ?: return

        cache.remove(key)
    }

    fun clear() {
        cache.clear()
    }

    fun size(): Int {
        return cache.size
    }

    /**
     * Example: ' \icons\a.png' becomes image/icons/a.png, and blank input gives null. The prefix
     * test ignores case, so Image/a.png stays a key apart from image/a.png.
     */
    private fun normalizeKey(source: String): String? {
        return source
            .trim()
            .replace('\\', '/')
            .trimStart('/')
            .takeIf { it.isNotEmpty() }
            ?.let { normalizedPath ->
                when {
                    normalizedPath.startsWith(
                        prefix = "image/",
                        ignoreCase = true
                    ) -> normalizedPath

                    else -> "image/$normalizedPath"
                }
            }
    }
}
