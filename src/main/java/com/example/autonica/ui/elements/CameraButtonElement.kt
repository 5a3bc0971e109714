/*
 * Draws a tappable camera tile configured by XML attributes; a tap creates an empty JPEG in the
 * app cache, hands it to the system camera through a FileProvider URI, and then copies the result
 * into the shared image collection. The temp path, target folder and name are kept in
 * rememberSaveable state between launchCamera and the launcher callback, and the callback clears
 * them and deletes the temp file in every case. A press widens the border to activeBorder, and
 * each release bumps a counter that restarts a LaunchedEffect, which restores the normal width
 * after activeTime milliseconds.
 */
package com.example.autonica.ui.elements

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Файл отрисовывает элемент камеры, запускает фото и сохраняет результат в нужную папку
@Composable
fun CameraButtonElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    // A missing or blank attribute falls back to the default folder, and cameraName below works
    // the same way.
    val cameraFolder = element.attributes["cameraFolder"]?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "PhotoVideo/Camera/Photo"
    val cameraName = element.attributes["cameraName"]?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Camera"
    val imagePath = element.attributes["image"]?.trim().orEmpty()
    // Whatever ImageCache.peek returns is shown first, and produceState then replaces it with
    // ImageCache.load's result, reloading when imagePath changes; an empty path gives null and no
    // image is drawn.
    val preloadedImage = imagePath.takeIf { it.isNotEmpty() }?.let { ImageCache.peek(it) }
    val loadedImage by produceState(preloadedImage, imagePath) {
        value = imagePath.takeIf { it.isNotEmpty() }?.let { ImageCache.load(it) }
    }
    // Any missing or unknown value gives ContentScale.Fit.
    val imageScale = when (element.attributes["imageScale"]?.trim()?.lowercase()) {
        "stretch" -> ContentScale.FillBounds
        "crop" -> ContentScale.Crop
        else -> ContentScale.Fit
    }
    val backgroundColor = parseCameraBackground(element.attributes["background"] ?: "0")
    val border = parseCameraBorder(element.attributes["border"] ?: "0")
    // For example, "4px" gives 4f; a missing or unparsable value falls back to the resting border
    // width, so a press causes no visible change.
    val activeBorderSize = element.attributes["activeBorder"]
        ?.trim()
        ?.removeSuffix("px")
        ?.toFloatOrNull()
        ?: border.width
    val activeTime = element.attributes["activeTime"]
        ?.trim()
        ?.toLongOrNull()
        ?: 300L
    // For example, "10%" gives 10f; the 45 cap means that after shrinking from both sides the
    // touch area keeps at least 10% of each dimension.
    val touchPadding = element.attributes["touchPadding"]
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceIn(0f, 45f)
        ?: 0f

    // These three values are saveable so they survive the activity being recreated while the
    // external camera app is in front.
    var pendingTempPath by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTargetFolder by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingTargetName by rememberSaveable { mutableStateOf<String?>(null) }
    // Делает внутри себя: сохраняет снимок штатной камеры в галерею и удаляет временный файл
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val tempPath = pendingTempPath
        val folder = pendingTargetFolder
        val fileName = pendingTargetName
        // A null path means no launch is pending, so there is nothing to save or clean up.
        if (!tempPath.isNullOrEmpty()) {
            val tempFile = File(tempPath)
            // Only RESULT_OK with a known folder and name triggers a copy; if the user cancels,
            // the temp file is still deleted below.
            if (result.resultCode == Activity.RESULT_OK && !folder.isNullOrEmpty() && !fileName.isNullOrEmpty()) {
                val saved = saveCameraPhoto(context, tempFile, folder, fileName)
                if (!saved) {
                    Toast.makeText(context, "Не удалось сохранить фотографию", Toast.LENGTH_SHORT).show()
                }
            }
            // The temp file is removed whether the save succeeded, failed or was skipped.
            deleteTempCameraPhoto(tempFile)
        }
        pendingTempPath = null
        pendingTargetFolder = null
        pendingTargetName = null
    }

    // This is keyed on border.width, so a changed border attribute resets the displayed width.
    var borderWidth by remember(border.width) { mutableStateOf(border.width) }
    // A counter is used instead of a flag so that each release yields a new key, which restarts
    // the effect and cancels a delay still pending from an earlier tap.
    var borderReset by remember { mutableLongStateOf(0L) }

    LaunchedEffect(borderReset, activeTime, border.width) {
        // The initial value 0 means no press has happened yet, so the effect does nothing on first
        // composition.
        if (borderReset == 0L) return@LaunchedEffect
        delay(activeTime)
        borderWidth = border.width
    }

    // Делает внутри себя: компонует поверхность, невидимый слой касания и рамку камеры
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val radiusPercent = element.attributes["radius"]?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
        // The radius is a percentage of the height; for example, a 200px height with radius "10%"
        // gives 20px corners.
        val cameraShape = RoundedCornerShape(with(density) { ((maxHeight.toPx() * radiusPercent) / 100f).toDp() })
        // For example, touchPadding 10 gives 1 - 20/100 = 0.8, which makes a centred touch box of
        // 80% width and height.
        val shrinkScale = (1f - ((touchPadding * 2f) / 100f)).coerceIn(0.1f, 1f)
        val touchWidth = maxWidth * shrinkScale
        val touchHeight = maxHeight * shrinkScale

        // Делает внутри себя: подготавливает файл камеры и запускает системную камеру
        fun launchCamera() {
            val pendingPhoto = createPendingCameraPhoto(context, cameraFolder, cameraName)
            if (pendingPhoto == null) {
                Toast.makeText(context, "Не удалось создать временный файл фотографии", Toast.LENGTH_SHORT).show()
                return
            }
            // getUriForFile throws if the file is not under a path configured for this authority;
            // the already-created temp file is then removed.
            val uri = try {
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", pendingPhoto.tempFile)
            } catch (_: Exception) {
                deleteTempCameraPhoto(pendingPhoto.tempFile)
                Toast.makeText(context, "Не удалось подготовить файл для камеры", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // These flags let the camera app write to the URI, and putting the URI into
                // clipData as well makes the grants apply to it.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            intent.clipData = ClipData.newRawUri("Autonica photo", uri)
            // The pending state is stored before launching so the callback can find it; if the
            // launch throws, the catch block rolls this state back.
            pendingTempPath = pendingPhoto.tempFile.absolutePath
            pendingTargetFolder = pendingPhoto.targetFolder
            pendingTargetName = pendingPhoto.targetName
            try {
                cameraLauncher.launch(intent)
            } catch (_: Exception) {
                pendingTempPath = null
                pendingTargetFolder = null
                pendingTargetName = null
                deleteTempCameraPhoto(pendingPhoto.tempFile)
                Toast.makeText(context, "Штатная камера не найдена", Toast.LENGTH_SHORT).show()
            }
        }

        // Layers are drawn in order: the background, then the image, then the invisible touch box,
        // and last the border, so the border stays on top of the image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor, cameraShape),
            contentAlignment = Alignment.Center
        ) {
            if (loadedImage != null) {
                Image(
                    bitmap = loadedImage!!,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(cameraShape),
                    contentScale = imageScale
                )
            }

            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(touchWidth, touchHeight)
                    .pointerInput(cameraFolder, cameraName, activeBorderSize, activeTime, touchPadding) {
                        // tryAwaitRelease returns true on a real release, which starts the delayed
                        // restore, and false on cancellation, which restores the width at once;
                        // onTap fires only for a completed tap.
                        detectTapGestures(
                            onPress = {
                                borderWidth = activeBorderSize
                                val released = tryAwaitRelease()
                                if (released) {
                                    borderReset++
                                } else {
                                    borderWidth = border.width
                                }
                            },
                            onTap = {
                                launchCamera()
                            }
                        )
                    }
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = borderWidth.dp,
                        color = border.color,
                        shape = cameraShape
                    )
            )
        }
    }
}

/**
 * The file name is built as name_order_stamp.jpg; for example, cameraName "Front cam" and order
 * "A/12" give "Front_cam_A_12_<yyyyMMdd_HHmmss>.jpg". The same name is later used as the gallery
 * display name.
 */
fun createPendingCameraPhoto(context: Context, cameraFolder: String, cameraName: String): PendingCameraPhoto? {
    val orderId = OrderManager.get() ?: "NO_ORDER"
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val safeBaseName = sanitizeCameraFilePart(cameraName).ifEmpty { "Camera" }
    val safeOrderId = sanitizeCameraFilePart(orderId).ifEmpty { "NO_ORDER" }
    val fileName = "${safeBaseName}_${safeOrderId}_${stamp}.jpg"

    return try {
        // The result of mkdirs is not checked; if the directory is missing, createNewFile throws,
        // and the catch turns that into null.
        val cameraTempDir = File(context.cacheDir, "camera").apply { if (!exists()) mkdirs() }
        val tempFile = File(cameraTempDir, fileName)
        // Two shots within the same second produce the same name, so any older temp file is
        // replaced.
        if (tempFile.exists()) tempFile.delete()
        tempFile.createNewFile()
        PendingCameraPhoto(tempFile, cameraFolder, fileName)
    } catch (_: Exception) {
        null
    }
}

private fun saveCameraPhoto(context: Context, tempFile: File, targetFolder: String, fileName: String): Boolean {
    // A missing or zero-length file means the camera wrote nothing, so this is treated as failure
    // without creating a MediaStore row.
    if (!tempFile.exists() || tempFile.length() <= 0L) return false

    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // On Android Q and later, RELATIVE_PATH places the file under Pictures/<targetFolder>, and
        // IS_PENDING hides the entry until it is written; on older versions neither is set, so the
        // target folder is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + targetFolder)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }

    val uri = try {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
        null
    } ?: return false

    return try {
        // A null stream is turned into an exception so that the same catch block removes the
        // inserted row.
        val output = resolver.openOutputStream(uri, "w") ?: throw IllegalStateException()
        FileInputStream(tempFile).use { input ->
            output.use { input.copyTo(it) }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING makes the finished image visible to other apps.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        true
    } catch (_: Exception) {
        try {
            // This removes the partly written entry; any error during the delete is ignored and
            // the result is still false.
            resolver.delete(uri, null, null)
        } catch (_: Exception) {
        }
        false
    }
}

fun deleteTempCameraPhoto(file: File) {
    try {
        if (file.exists()) file.delete()
    } catch (_: Exception) {
    }
}

/**
 * Characters that are invalid in file names and runs of whitespace become "_", then dots, spaces
 * and underscores are trimmed from both ends; for example, "..Cam 1.." becomes "Cam_1", and an
 * all-symbol input can become empty.
 */
private fun sanitizeCameraFilePart(text: String): String =
    text.trim()
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .replace(Regex("\\s+"), "_")
        .trim('.', ' ', '_')

private fun parseCameraBorder(value: String): CameraBorderData {
    // The value is split on whitespace; the first token is the size and the third is the colour,
    // while the second is never read. For example, "2px any #FF0000" gives width 2 in opaque red,
    // and a missing third token gives black.
    if (value.isBlank() || value.trim() == "0") return CameraBorderData(0f, Color.Transparent)
    val parts = value.trim().split(Regex("\\s+"))
    val size = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseCameraColor(parts.getOrNull(2) ?: "#000000", 100f)
    return CameraBorderData(size, color)
}

private fun parseCameraBackground(value: String): Color {
    if (value.isBlank() || value.trim() == "0") return Color.Transparent
    // The format is "#colour,alphaPercent"; for example, "#000000,50" gives black at alpha 0.5. A
    // first part without "#" gives transparent.
    val parts = value.split(",")
    val colorStr = parts.getOrNull(0)?.trim() ?: "#000000"
    if (!colorStr.startsWith("#")) return Color.Transparent
    val alpha = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseCameraColor(colorStr, alpha)
}

private fun parseCameraColor(colorStr: String, alpha: Float): Color {
    val rgba = colorStr.removePrefix("#").trim()
    // The alpha percentage is clamped to 0..100 and mapped to 0..1.
    val a = (alpha.coerceIn(0f, 100f) / 100f)
    return when {
        rgba.length == 6 -> {
            val r = rgba.substring(0, 2).toIntOrNull(16) ?: 0
            val g = rgba.substring(2, 4).toIntOrNull(16) ?: 0
            val b = rgba.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, a)
        }
        // Eight digits are read as AARRGGBB, and their alpha is multiplied by the percentage; for
        // example, "#80FF0000" at 100 gives red with alpha 128/255, about 0.5. Any other length
        // yields black at the given alpha.
        rgba.length == 8 -> {
            val aa = (rgba.substring(0, 2).toIntOrNull(16) ?: 255) / 255f
            val r = rgba.substring(2, 4).toIntOrNull(16) ?: 0
            val g = rgba.substring(4, 6).toIntOrNull(16) ?: 0
            val b = rgba.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, a * aa)
        }
        else -> Color(0f, 0f, 0f, a)
    }
}
