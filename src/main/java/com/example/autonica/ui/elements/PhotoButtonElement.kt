/*
 * A Compose photo button reads its settings from an XmlElement's attribute map. It draws an
 * optional image over a background inside a rounded border, and on tap plays a shutter sound and
 * asks ScreenCaptureManager to save either the whole screen or a region given as fractions. The
 * private helpers below turn attribute text into fractions, colors and widths. A press widens the
 * border, and a counter bumped on release starts a delayed effect that restores it. When the
 * button must stay out of the shot, a shared captureReady flag hides every layer until the capture
 * call returns.
 */
package com.example.autonica.ui.elements

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.example.autonica.resources.ImageCache
import com.example.autonica.media.ScreenCaptureManager
import com.example.autonica.xml.XmlElement
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Фотокнопка: тап проигрывает звук затвора и сохраняет снимок экрана или выбранной области.
 */
@Composable
fun PhotoButtonElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val shutter = remember { createCameraShutterPlayer() }
    val feedback = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }
    // Releases both players when the composable leaves composition; each release has its own
    // runCatching, so a failure in the first still lets the second run.
    DisposableEffect(shutter, feedback) {
        onDispose {
            runCatching { shutter?.release() }
            runCatching { feedback.release() }
        }
    }
    // Matching ignores surrounding spaces and case, so " Area " becomes "area"; a missing value or
    // any word other than screen or area falls back to "screen".
    val captureMode = element.attributes["capture"]
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it == "screen" || it == "area" } ?: "screen"
    // X and Y default to 0 and width and height default to the full 1, so with no attributes the
    // region is the whole screen. A present but unparsable width or height still yields 0, because
    // photoPercent returns 0f and the fallback to 1f applies only to a missing attribute.
    val captureX = photoPercent(element.attributes["captureX"])
    val captureY = photoPercent(element.attributes["captureY"])
    val captureWidth = element.attributes["captureWidth"]?.let { photoPercent(it) } ?: 1f
    val captureHeight = element.attributes["captureHeight"]?.let { photoPercent(it) } ?: 1f
    // Only "true" or "false" in any case is accepted; anything else, such as "yes", leaves the
    // button out of the shot.
    val includeButton = element.attributes["includeButton"]
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.toBooleanStrictOrNull() ?: false
    val photoFolder = element.attributes["photoFolder"]
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: "Autonica"
    val photoName = element.attributes["photoName"]
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: "Photo"
    val source = element.attributes["image"]?.trim().orEmpty()
    val preview = if (source.isEmpty()) null else ImageCache.peek(source)
    // The state starts from the peeked bitmap and is replaced by ImageCache.load's result. Because
    // preview and source are keys, a new source restarts loading.
    val bitmap by produceState<ImageBitmap?>(preview, source) {
        value = if (source.isEmpty()) null else ImageCache.load(source)
    }
    val contentScale = when (element.attributes["imageScale"]?.trim()?.lowercase(Locale.ROOT)) {
        "crop" -> ContentScale.Crop
        "stretch" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }
    // Background is written as "#RRGGBB,alpha" with alpha in percent, and border as width, style
    // and color tokens; a missing attribute means no fill or border.
    val background = parsePhotoBackground(element.attributes["background"] ?: "0")
    val border = parsePhotoBorder(element.attributes["border"] ?: "0")
    // "4px" gives a pressed border of 4. If the attribute is missing, the pressed width equals the
    // resting width, so a press shows no change.
    val activeBorderWidth = element.attributes["activeBorder"]
        ?.trim()
        ?.removeSuffix("px")
        ?.toFloatOrNull()
        ?: border.width
    val activeDurationMs = element.attributes["activeTime"]
        ?.trim()
        ?.toLongOrNull()
        ?: 300L
    // Percent of each side kept as dead margin around the tap area, clamped to 0..45 so at least a
    // tenth of the button stays tappable.
    val touchPadding = element.attributes["touchPadding"]
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceIn(0f, 45f)
        ?: 0f
    // While false, the image, the tap area and the border are all skipped and the background turns
    // transparent, so nothing of the button is drawn during capture.
    var captureReady by remember { mutableStateOf(true) }
    // Keyed on the resting width, so a changed border attribute resets the current width.
    var activeBorder by remember(border.width) { mutableStateOf(border.width) }
    // Counts completed presses. Each increment restarts the effect below, so the latest press
    // always gets the full activeTime before the border resets. The value 0 marks "never pressed",
    // so nothing runs on first composition.
    var pressStamp by remember { mutableLongStateOf(0L) }
    LaunchedEffect(pressStamp, activeDurationMs, border.width) {
        if (pressStamp == 0L) return@LaunchedEffect
        delay(activeDurationMs)
        activeBorder = border.width
    }

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val heightPx = with(density) { maxHeight.toPx() }
        val radius = element.attributes["radius"]
            ?.trim()
            ?.removeSuffix("%")
            ?.toFloatOrNull()
            ?: 0f
        // Radius is a percent of the height: with a height of 200px and "50%" the corner is 100px,
        // which rounds the short sides fully.
        val shape = RoundedCornerShape(with(density) { (heightPx * radius / 100f).toDp() })
        // With touchPadding 10 the scale is 1 - 20/100 = 0.8, so the centered tap box covers 80%
        // of the width and of the height.
        val buttonScale = (1f - touchPadding * 2f / 100f).coerceIn(0.1f, 1f)
        val interactiveWidth = maxWidth * buttonScale
        val interactiveHeight = maxHeight * buttonScale
        val backgroundColor = if (captureReady) background else Color.Transparent
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor, shape),
            contentAlignment = Alignment.Center,
        ) {
            if (captureReady) {
                bitmap?.let { item ->
                    Image(
                        bitmap = item,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(shape),
                        contentScale = contentScale,
                    )
                }
            }
            if (captureReady) {
                // The pointerInput keys restart the gesture handler whenever one of these settings
                // changes, so taps use current values.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(interactiveWidth, interactiveHeight)
                        .pointerInput(
                            captureMode,
                            captureX,
                            captureY,
                            captureWidth,
                            captureHeight,
                            photoFolder,
                            photoName,
                            includeButton,
                            activeBorderWidth,
                            activeDurationMs,
                            touchPadding,
                        ) {
                            // onPress shows the pressed border at once. A normal release bumps the
                            // counter to start the reset timer, while a cancelled gesture restores
                            // the resting width immediately. onTap runs only for a completed tap.
                            detectTapGestures(
                                onPress = {
                                    activeBorder = activeBorderWidth
                                    val kept = tryAwaitRelease()
                                    if (kept) {
                                        pressStamp += 1L
                                    } else {
                                        activeBorder = border.width
                                    }
                                },
                                onTap = {
                                    playShutterSound(context)
                                    scope.launch {
                                        if (!includeButton) {
                                            captureReady = false
                                            // ждём два кадра, чтобы кнопка исчезла с экрана до снимка
                                            withFrameNanos { }
                                            withFrameNanos { }
                                        }
                                        // Runs in the composition's coroutine scope, after the
                                        // two-frame wait when the button is hidden, so the button
                                        // is gone from the screen before the capture.
                                        ScreenCaptureManager.capture(
                                            context,
                                            view,
                                            captureMode,
                                            captureX,
                                            captureY,
                                            captureWidth,
                                            captureHeight,
                                            photoFolder,
                                            photoName,
                                        )
                                        // Restores the layers after capture returns; when
                                        // includeButton is true nothing was hidden and this leaves
                                        // them as they were.
                                        captureReady = true
                                    }
                                },
                            )
                        },
                )
            }
            if (captureReady) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(activeBorder.dp, border.color, shape),
                )
            }
        }
    }
}

/**
 * Takes a CSS-like "2px solid #FF0000": the first token is the width and the third is the color,
 * and the middle token is ignored. Blank or "0" means no border, and a missing color becomes
 * opaque black.
 */
private fun parsePhotoBorder(value: String): PhotoBorderData {
    if (value.isBlank() || value.trim() == "0") return PhotoBorderData(0f, Color.Transparent)
    val parts = value.trim().split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parsePhotoColor(parts.getOrNull(2) ?: "#000000", 100f)
    return PhotoBorderData(width, color)
}

/**
 * "#336699,50" gives that color at half opacity. A first part without "#" yields a transparent
 * color, and a missing alpha means 100.
 */
private fun parsePhotoBackground(value: String): Color {
    if (value.isBlank() || value.trim() == "0") return Color.Transparent
    val parts = value.split(",")
    val colorPart = parts.getOrNull(0)?.trim() ?: "#000000"
    if (!colorPart.startsWith("#")) return Color.Transparent
    val alpha = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parsePhotoColor(colorPart, alpha)
}

/**
 * Six hex digits are RGB with the given opacity. Eight digits are AARRGGBB, with the leading alpha
 * multiplied in, so "#80FF0000" at 100 gives red at about 0.5 (128/255). Any other length gives
 * black, and an unreadable pair falls back to 0, or to 255 for the alpha byte.
 */
private fun parsePhotoColor(colorText: String, alpha: Float): Color {
    val hex = colorText.removePrefix("#").trim()
    val opacity = alpha.coerceIn(0f, 100f) / 100f
    return when (hex.length) {
        6 -> {
            val red = hex.substring(0, 2).toIntOrNull(16) ?: 0
            val green = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val blue = hex.substring(4, 6).toIntOrNull(16) ?: 0
            Color(red.toFloat() / 255f, green.toFloat() / 255f, blue.toFloat() / 255f, opacity)
        }
        8 -> {
            val alphaValue = hex.substring(0, 2).toIntOrNull(16) ?: 255
            val red = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val green = hex.substring(4, 6).toIntOrNull(16) ?: 0
            val blue = hex.substring(6, 8).toIntOrNull(16) ?: 0
            Color(red.toFloat() / 255f, green.toFloat() / 255f, blue.toFloat() / 255f, opacity * (alphaValue.toFloat() / 255f))
        }
        else -> Color(0f, 0f, 0f, opacity)
    }
}

/**
 * Tries the paths in order and returns the first player that prepares. An exception on one path
 * moves on to the next, and null means none worked.
 */
private fun createCameraShutterPlayer(): MediaPlayer? {
    val roots = listOf(
        "/system/media/audio/ui/camera_click.ogg",
        "/product/media/audio/ui/camera_click.ogg",
        "/system_ext/media/audio/ui/camera_click.ogg",
        "/vendor/media/audio/ui/camera_click.ogg",
    )
    roots.forEach { path ->
        try {
            val file = File(path)
            if (file.isFile) {
                val player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                player.setDataSource(path)
                player.prepare()
                return player
            }
        } catch (e: Exception) {
        }
    }
    return null
}

/**
 * "25%" and "25" both give 0.25; null or unparsable text gives 0. There is no clamp, so "150"
 * gives 1.5.
 */
private fun photoPercent(value: String?): Float {
    val percent = value
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?: return 0f
    return percent / 100f
}

/**
 * Creates a new player per tap from the raw resource, and returns silently if creation fails. Each
 * player releases itself on completion or error, and returning true from the error listener marks
 * the error handled, so the completion listener does not also release it.
 */
private fun playShutterSound(context: Context) {
    val player = MediaPlayer.create(context, com.example.autonica.R.raw.camera_shutter) ?: return
    player.setVolume(1f, 1f)
    player.setOnCompletionListener { it.release() }
    player.setOnErrorListener { failed, _, _ ->
        failed.release()
        true
    }
    player.start()
}
