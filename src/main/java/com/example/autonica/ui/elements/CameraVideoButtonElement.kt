/*
 * Shows a configurable button that records a video with the system camera app and saves it to the
 * shared video collection. On tap, a temp file is created in the app cache and exposed through
 * FileProvider, and its path, target folder and target name are stored in saveable state before
 * the camera activity is launched. The result callback reads that state, copies the recording into
 * MediaStore on an IO coroutine, deletes the temp file in every case, and clears the state.
 * Attributes of the XmlElement set the image, background, border, press highlight, tappable area
 * and the folder and base name of saved videos.
 */
package com.example.autonica.ui.elements

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.autonica.order.OrderManager
import com.example.autonica.resources.ImageCache
import com.example.autonica.xml.XmlElement
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CameraVideoButtonElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current

    // A missing or blank videoFolder falls back to the default; on Android Q and later it is
    // placed under the Movies directory as the relative path.
    val videoFolderRaw = element.attributes["videoFolder"]?.trim().orEmpty()
        .ifEmpty { "PhotoVideo/Camera/Video" }
    // The base name is sanitized later in createPendingCameraVideo, so characters that are illegal
    // in file names are allowed here.
    val videoNameRaw = element.attributes["videoName"]?.trim().orEmpty()
        .ifEmpty { "CameraVideo" }

    val imagePath = element.attributes["image"]?.trim() ?: ""

    // The peeked bitmap is the initial value until ImageCache.load finishes; keying produceState
    // on imagePath restarts the load when the path changes.
    val initialBitmap = if (imagePath.isEmpty()) null else ImageCache.peek(imagePath)
    val imageBitmap by produceState(initialValue = initialBitmap, key1 = imagePath) {
        value = if (imagePath.isEmpty()) null else ImageCache.load(imagePath)
    }

    // Any value other than crop or stretch, including a missing attribute, gives Fit.
    val imageScale = when (element.attributes["imageScale"]?.trim()?.lowercase(Locale.ROOT) ?: "fit") {
        "crop" -> ContentScale.Crop
        "stretch" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }

    // The default "0" gives a transparent background; the accepted format is "#RRGGBB,opacity" as
    // parsed by parseCameraVideoBackground.
    val background = parseCameraVideoBackground(element.attributes["background"] ?: "0")
    val border = parseCameraVideoBorder(element.attributes["border"] ?: "0")
    // Press-time border width, in the same dp units as the normal border; a "px" suffix is only
    // stripped. A missing or unparsable value keeps the normal width, so pressing shows no change.
    val activeBorderWidth = element.attributes["activeBorder"]?.trim()
        ?.removeSuffix("px")
        ?.toFloatOrNull()
        ?: border.width
    // Milliseconds the active border stays after a release; a non-numeric value gives 300.
    val activeTimeMs = element.attributes["activeTime"]?.trim()?.toLongOrNull() ?: 300L
    // Percent removed from each side of the tap area, clamped to 0..45, so at least 10% of each
    // dimension stays tappable.
    val touchPadding = element.attributes["touchPadding"]?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceIn(0f, 45f)
        ?: 0f

    // Saveable so the values survive recreation of the activity while the camera app is in front;
    // the result callback depends on them.
    var pendingTempPath by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTargetFolder by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTargetName by rememberSaveable { mutableStateOf<String?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val tempPath = pendingTempPath
        // Copied into locals because the state is cleared at the end of this callback while the
        // coroutine below may still be running.
        val targetFolder = pendingTargetFolder
        val targetName = pendingTargetName

        // Without a recorded temp path nothing is saved or deleted; otherwise the temp file is
        // deleted after the copy attempt, on success, failure or cancel.
        if (!tempPath.isNullOrEmpty()) {
            val tempFile = File(tempPath)

            // A long video takes long to copy, so the copy runs off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                // A cancelled recording (result not OK) skips saving and goes straight to deleting
                // the temp file.
                if (result.resultCode == Activity.RESULT_OK &&
                    !targetFolder.isNullOrEmpty() &&
                    !targetName.isNullOrEmpty()
                ) {
                    val saved = saveCameraVideo(
                        context = context,
                        tempFile = tempFile,
                        targetFolder = targetFolder,
                        targetName = targetName
                    )

                    if (!saved) {
                        // Toasts are shown from the main thread, so the failure message switches
                        // back from IO.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                "Не удалось сохранить видео",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                deleteTempCameraVideo(tempFile)
            }
        }

        // Cleared whatever the result was, so a stale path is never reused by a later result.
        pendingTempPath = null
        pendingTargetFolder = null
        pendingTargetName = null
    }

    // Keyed on border.width so a changed border configuration resets the current width.
    var currentBorderWidth by remember(border.width) { mutableStateOf(border.width) }
    // Counts completed presses; 0 means no press yet. Each increment restarts the effect below.
    var resetKey by remember { mutableLongStateOf(0L) }

    // Restores the normal border width some time after a completed press.
    LaunchedEffect(resetKey, activeTimeMs, border.width) {
        // Skips the first run, when no press has happened yet.
        if (resetKey == 0L) return@LaunchedEffect
        // A new release before the delay ends changes resetKey, which cancels this run and starts
        // a new delay, so the highlight lasts activeTimeMs after the last release.
        delay(activeTimeMs)
        currentBorderWidth = border.width
    }

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // Corner radius as a percent of the box height; e.g. height 100 px and radius 50 give a 50
        // px corner, which fully rounds the ends.
        val radiusPercent = element.attributes["radius"]?.trim()
            ?.removeSuffix("%")
            ?.toFloatOrNull()
            ?: 0f
        val heightPx = with(density) { maxHeight.toPx() }
        val shapeCornerDp = with(density) { (heightPx * radiusPercent / 100f).toDp() }
        val shape = RoundedCornerShape(shapeCornerDp)

        // The tap area is shrunk by touchPadding percent on each side.
        val touchScale = (1f - (touchPadding * 2f / 100f)).coerceIn(0.1f, 1f)
        // E.g. touchPadding 10 gives 1 - 0.2 = 0.8, so the tap area is 80% of the width and
        // height, centred.
        val touchWidth = maxWidth * touchScale
        val touchHeight = maxHeight * touchScale

        // Layers, from back to front: background, image, tap area, border. Drawing the border last
        // keeps it above the image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background, shape),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = imageBitmap
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(shape),
                    contentScale = imageScale
                )
            }

            // Only touches inside this centred box open the camera; the pointerInput keys restart
            // gesture detection when any of these settings change.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(width = touchWidth, height = touchHeight)
                    .pointerInput(videoFolderRaw, videoNameRaw, activeBorderWidth, activeTimeMs, touchPadding, border.width) {
                        // tryAwaitRelease returns false when the gesture is cancelled, and then
                        // the border is restored at once; a real release restores it later through
                        // resetKey.
                        detectTapGestures(
                            onPress = {
                                currentBorderWidth = activeBorderWidth
                                val isReleased = tryAwaitRelease()
                                if (isReleased) {
                                    resetKey += 1L
                                } else {
                                    currentBorderWidth = border.width
                                }
                            },
                            onTap = {
                                val pendingVideo = createPendingCameraVideo(
                                    context = context,
                                    videoFolder = videoFolderRaw,
                                    videoName = videoNameRaw
                                )

                                if (pendingVideo == null) {
                                    // Temp file creation failed, so nothing is launched and no
                                    // pending state is set.
                                    Toast.makeText(
                                        context,
                                        "Не удалось создать временный файл видео",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return@detectTapGestures
                                }

                                val videoUri = try {
                                    // getUriForFile throws when the file is outside the provider's
                                    // configured paths; the temp file is then deleted and no
                                    // camera is launched.
                                    FileProvider.getUriForFile(
                                        context,
                                        context.packageName + ".fileprovider",
                                        pendingVideo.tempFile
                                    )
                                } catch (_: Exception) {
                                    deleteTempCameraVideo(pendingVideo.tempFile)
                                    Toast.makeText(
                                        context,
                                        "Не удалось подготовить файл для камеры",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return@detectTapGestures
                                }

                                val captureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
                                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                                    .addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    )

                                captureIntent.clipData = ClipData.newRawUri("Camera video", videoUri)

                                pendingTempPath = pendingVideo.tempFile.absolutePath
                                pendingTargetFolder = pendingVideo.targetFolder
                                pendingTargetName = pendingVideo.targetName

                                try {
                                    // The pending state is set before launching so the callback
                                    // can find the file. If launching throws, for example because
                                    // no activity handles video capture, the state is cleared and
                                    // the temp file removed.
                                    cameraLauncher.launch(captureIntent)
                                } catch (_: Exception) {
                                    pendingTempPath = null
                                    pendingTargetFolder = null
                                    pendingTargetName = null
                                    deleteTempCameraVideo(pendingVideo.tempFile)
                                    Toast.makeText(
                                        context,
                                        "Штатная видеокамера не найдена",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        )
                    }
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = currentBorderWidth.dp,
                        color = border.color,
                        shape = shape
                    )
            )
        }
    }
}

/**
 * Builds the name "<name>_<order>_<yyyyMMdd_HHmmss>.mp4" and an empty temp file of that name under
 * cache/camera; e.g. name "Front view" and order "A/12" give "Front_view_A_12_<timestamp>.mp4".
 * Returns null if any file step throws.
 */
private fun createPendingCameraVideo(
    context: Context,
    videoFolder: String,
    videoName: String
): PendingCameraVideo? {
    // With no current order, "NO_ORDER" is used in the name.
    val currentOrder = OrderManager.get() ?: "NO_ORDER"
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val safeName = sanitizeCameraVideoFilePart(videoName).ifEmpty { "CameraVideo" }
    val safeOrder = sanitizeCameraVideoFilePart(currentOrder).ifEmpty { "NO_ORDER" }
    val targetName = "${safeName}_${safeOrder}_${timestamp}.mp4"

    return try {
        val cacheDir = File(context.cacheDir, "camera")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val tempFile = File(cacheDir, targetName)
        // The timestamp has one-second resolution, so a leftover file with the same name is
        // removed before a fresh one is created.
        if (tempFile.exists()) {
            tempFile.delete()
        }
        tempFile.createNewFile()

        PendingCameraVideo(
            tempFile = tempFile,
            targetFolder = videoFolder,
            targetName = targetName
        )
    } catch (_: Exception) {
        null
    }
}

/**
 * Returns true only when the recording was copied into a new MediaStore video entry. On Q and
 * later the entry is inserted as pending under Movies/targetFolder and released after the copy;
 * below Q, neither the folder nor the pending flag is set.
 */
private fun saveCameraVideo(
    context: Context,
    tempFile: File,
    targetFolder: String,
    targetName: String
): Boolean {
    // The camera app can report OK without writing anything; an empty or missing temp file counts
    // as a failure.
    if (!tempFile.exists() || tempFile.length() <= 0L) {
        return false
    }

    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, targetName)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(
                MediaStore.Video.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_MOVIES}/$targetFolder"
            )
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
    }

    var itemUri: Uri? = null
    try {
        itemUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
        itemUri = null
    }

    if (itemUri == null) {
        return false
    }

    return try {
        // A null stream is turned into an exception so the catch below removes the inserted entry.
        val output = resolver.openOutputStream(itemUri, "w")
            ?: throw IllegalStateException()

        tempFile.inputStream().use { input ->
            output.use { out ->
                input.copyTo(out)
            }
        }

        // Clearing IS_PENDING makes the finished video visible to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val readyValues = ContentValues().apply {
                put(MediaStore.Video.Media.IS_PENDING, 0)
            }
            resolver.update(itemUri, readyValues, null, null)
        }

        true
    } catch (_: Exception) {
        try {
            // Removes the partly written entry; an error while deleting is ignored and the result
            // is still false.
            resolver.delete(itemUri, null, null)
        } catch (_: Exception) {
        }
        false
    }
}

/**
 * Exceptions are swallowed and the result of delete is not checked, so callers never fail here.
 */
private fun deleteTempCameraVideo(file: File) {
    try {
        if (file.exists()) {
            file.delete()
        }
    } catch (_: Exception) {
    }
}

/**
 * Replaces characters that are illegal in file names and runs of whitespace with "_", then trims
 * dots, spaces and underscores from both ends; e.g. "  my:clip  v1. " becomes "my_clip_v1".
 * Callers replace an empty result with a default.
 */
private fun sanitizeCameraVideoFilePart(source: String): String {
    return source
        .trim()
        .replace(Regex("""[\\/:*?"<>|]"""), "_")
        .replace(Regex("""\s+"""), "_")
        .trim('.', ' ', '_')
}

/**
 * Expects "width style color" separated by whitespace; the second token is ignored. E.g. "2px
 * solid #FF0000" gives width 2 and opaque red. A missing color gives black, and an unparsable
 * width gives 0.
 */
private fun parseCameraVideoBorder(value: String): CameraVideoBorderData {
    if (value.isBlank() || value.trim() == "0") {
        return CameraVideoBorderData(width = 0f, color = Color.Transparent)
    }

    val parts = value.trim().split(Regex("""\s+"""))
    val width = parts.getOrNull(0)
        ?.removeSuffix("px")
        ?.toFloatOrNull()
        ?: 0f

    val color = parseCameraVideoColor(
        colorString = parts.getOrNull(2) ?: "#000000",
        opacity = 100f
    )

    return CameraVideoBorderData(width = width, color = color)
}

/**
 * Expects "#color,opacity"; e.g. "#00FF00, 50" gives green at alpha 0.5. A color without a leading
 * "#" gives transparent, and a missing opacity means 100.
 */
private fun parseCameraVideoBackground(value: String): Color {
    if (value.isBlank() || value.trim() == "0") {
        return Color.Transparent
    }

    val parts = value.split(",")
    val colorStr = parts.getOrNull(0)?.trim() ?: "#000000"

    if (!colorStr.startsWith("#")) {
        return Color.Transparent
    }

    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseCameraVideoColor(colorStr, opacity)
}

/**
 * Opacity is clamped to 0..100 and scaled to 0..1. With 8 hex digits the first pair is alpha and
 * is multiplied by that; e.g. "#80FF0000" at opacity 100 gives red at about 0.5 alpha. A pair that
 * is not valid hex becomes 0 (255 for alpha), and any other length gives black.
 */
private fun parseCameraVideoColor(colorString: String, opacity: Float): Color {
    val hex = colorString.removePrefix("#").trim()
    val alpha = (opacity.coerceIn(0f, 100f) / 100f)

    return when (hex.length) {
        6 -> {
            val r = hex.substring(0, 2).toIntOrNull(16) ?: 0
            val g = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val b = hex.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r, g, b).copy(alpha = alpha)
        }
        8 -> {
            val a = hex.substring(0, 2).toIntOrNull(16) ?: 255
            val r = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val g = hex.substring(4, 6).toIntOrNull(16) ?: 0
            val b = hex.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r, g, b).copy(alpha = (a / 255f) * alpha)
        }
        else -> Color(0, 0, 0).copy(alpha = alpha)
    }
}
