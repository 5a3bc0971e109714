/*
 * Renders a view into a bitmap, optionally crops it to a fractional area, and saves the result as
 * a PNG under Pictures. capture drives the whole path: it draws, crops, names the file, then saves
 * on Dispatchers.IO and finally recycles the bitmaps. Saving uses MediaStore on Android 10 and
 * later and a direct file write before that. The returned string is a content URI on the
 * MediaStore path and an absolute file path on the legacy one. Null means the view had no size or
 * the save failed.
 */
package com.example.autonica.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.example.autonica.language.LanguageManager
import com.example.autonica.order.OrderManager
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ScreenCaptureManager {
    suspend fun capture(
        context: Context,
        rootView: View,
        captureMode: String,
        captureX: Float,
        captureY: Float,
        captureWidth: Float,
        captureHeight: Float,
        photoFolder: String,
        photoName: String
    ): String? {
        // A view that has not been laid out has zero size and cannot back a bitmap, so nothing is
        // captured.
        if (rootView.width <= 0 || rootView.height <= 0) return null

        val displayBitmap = Bitmap.createBitmap(
            rootView.width,
            rootView.height,
            Bitmap.Config.ARGB_8888
        )
        // Drawing runs in the caller's coroutine context; only the save below moves to
        // Dispatchers.IO.
        rootView.draw(Canvas(displayBitmap))

        // Any mode other than "area" saves the whole view.
        val capturedBitmap = if (captureMode == "area") {
            cropBitmap(
                source = displayBitmap,
                x = captureX,
                y = captureY,
                width = captureWidth,
                height = captureHeight
            )
        } else {
            displayBitmap
        }

        if (capturedBitmap == null) {
            if (!displayBitmap.isRecycled) displayBitmap.recycle()
            return null
        }

        val fileName = buildFileName(photoName)

        val savedPath = withContext(Dispatchers.IO) {
            savePng(context, capturedBitmap, photoFolder, fileName)
        }

        // The identity check stops the full bitmap from being recycled twice when no separate crop
        // was made.
        if (capturedBitmap !== displayBitmap && !capturedBitmap.isRecycled) {
            capturedBitmap.recycle()
        }
        if (!displayBitmap.isRecycled) {
            displayBitmap.recycle()
        }

        return savedPath
    }

    private fun cropBitmap(
        source: Bitmap,
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): Bitmap? {
        // Inputs are fractions of the view size, each clamped to the range 0..1.
        val normalizedX = x.coerceIn(0f, 1f)
        val normalizedY = y.coerceIn(0f, 1f)
        val normalizedWidth = width.coerceIn(0f, 1f)
        val normalizedHeight = height.coerceIn(0f, 1f)

        // left stays at most width - 1 so at least one pixel column remains for the crop.
        val left = (source.width * normalizedX)
            .toInt()
            .coerceIn(0, source.width - 1)
        val top = (source.height * normalizedY)
            .toInt()
            .coerceIn(0, source.height - 1)

        // Example: a view 1080 wide, x 0.5 and width 0.8 give left 540. That asks for 864 px,
        // which is cut to 1080 - 540 = 540 so the crop never runs past the right edge.
        val cropWidth = (source.width * normalizedWidth)
            .toInt()
            .coerceAtLeast(1)
            .coerceAtMost(source.width - left)
        val cropHeight = (source.height * normalizedHeight)
            .toInt()
            .coerceAtLeast(1)
            .coerceAtMost(source.height - top)

        if (cropWidth <= 0 || cropHeight <= 0) return null

        return Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
    }

    private fun buildFileName(photoName: String): String {
        // Characters not allowed in file names become underscores, so " a/b " becomes "a_b".
        val safeBaseName = photoName
            .trim()
            .ifEmpty { "Photo" }
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")

        val dateFormatPattern =
            LanguageManager.get("file_date_format").takeIf {
                it != "file_date_format"
            } ?: "dd-MM-yyyy"

        val timeFormatPattern =
            LanguageManager.get("file_time_format").takeIf {
                it != "file_time_format"
            } ?: "HH-mm-ss"

        val now = java.util.Date()

        val datePart =
            try {
                java.text.SimpleDateFormat(
                    dateFormatPattern,
                    Locale.getDefault()
                ).format(now)
            } catch (_: Exception) {
                java.text.SimpleDateFormat(
                    "dd-MM-yyyy",
                    Locale.getDefault()
                ).format(now)
            }

        val timePart =
            try {
                java.text.SimpleDateFormat(
                    timeFormatPattern,
                    Locale.getDefault()
                ).format(now)
            } catch (_: Exception) {
                java.text.SimpleDateFormat(
                    "HH-mm-ss",
                    Locale.getDefault()
                ).format(now)
            }

        // The result looks like "Photo_<date>_<time>.png". Two captures with the same name in the
        // same second get the same file name.
        return "${safeBaseName}_${datePart}_${timePart}.png"
    }

    private fun savePng(
        context: Context,
        bitmap: Bitmap,
        photoFolder: String,
        fileName: String
    ): String? {
        // Whitespace and then leading and trailing slashes are stripped so the folder stays
        // relative to Pictures. A blank result becomes "Autonica".
        val safeFolder = photoFolder
            .trim()
            .trim('/', '\\')
            .ifEmpty { "Autonica" }

        // The current order, when one is chosen, becomes a sub-folder: Pictures/<folder>/<order>.
        val folder = OrderManager.appendToFolder(safeFolder)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveWithMediaStore(context, bitmap, folder, fileName)
        } else {
            saveLegacy(bitmap, folder, fileName)
        }
    }

    private fun saveWithMediaStore(
        context: Context,
        bitmap: Bitmap,
        safeFolder: String,
        fileName: String
    ): String? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/$safeFolder"
            )
            // IS_PENDING 1 hides the entry from other apps while the bytes are written; it is set
            // back to 0 below once the PNG is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri =
            resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: return null

        return try {
            // A null stream and a failed compress both throw into the catch, so every failure goes
            // through one cleanup path.
            resolver.openOutputStream(uri).use { output ->
                if (output == null) throw Exception("Cannot open image output stream")

                val compressed =
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        output
                    )

                if (!compressed) throw Exception("PNG compression failed")
            }

            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)

            resolver.update(uri, values, null, null)

            uri.toString()
        } catch (_: Exception) {
            // Removes the pending row so a failed save leaves no empty image entry behind.
            resolver.delete(uri, null, null)
            null
        }
    }

    private fun saveLegacy(
        bitmap: Bitmap,
        safeFolder: String,
        fileName: String
    ): String? {
        // Before Android 10 the file is written straight into the shared Pictures directory.
        val picturesDirectory =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )

        val targetDirectory = File(picturesDirectory, safeFolder)

        // mkdirs also creates any missing parent folders, such as the order sub-folder.
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            return null
        }

        val file = File(targetDirectory, fileName)

        return try {
            FileOutputStream(file).use { output ->
                val compressed =
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        output
                    )

                if (!compressed) throw Exception("PNG compression failed")

                output.flush()
            }

            // Returns a file path here, unlike the content URI string returned by the MediaStore
            // path.
            file.absolutePath
        } catch (_: Exception) {
            null
        }
    }
}
