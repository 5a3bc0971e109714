/*
 * Draws a recording button from an XmlElement and drives VideoManager from its presses. On each
 * composition it picks the child "state" element whose "video" attribute names the current
 * VideoManager state, and lets that child's attributes override the element's own for image,
 * background, border and touch settings. A press briefly widens the border, then, by state, asks
 * for audio permission and a capture permission intent, starts a prepared recording, or stops it.
 * Elapsed time comes from VideoTimerManager and feeds both the optional time text and any timer
 * indicator overlay. Private helpers parse the comma- and space-separated attribute strings into
 * colors, borders and alignments.
 */
package com.example.autonica.ui.elements

import android.Manifest
import android.app.Activity
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.autonica.media.VideoManager
import com.example.autonica.media.VideoTimerManager
import com.example.autonica.resources.ImageCache
import com.example.autonica.xml.XmlElement
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VideoButtonElement(
    element: XmlElement,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val videoState by VideoManager.state.collectAsState()

    // Keyed on element, so the filter runs again only when a different element is passed, not on
    // every state change.
    val stateChildren = remember(element) {
        element.children.filter { it.type == "state" }
    }
    // Matching trims and lowercases the "video" attribute, so " Ready " matches READY. With no
    // match the result is null and effectiveAttribute falls back to the element's own attributes.
    val stateElement = stateChildren.firstOrNull { child ->
        when (videoState) {
            VideoManager.State.PERMISSION -> child.attributes["video"]?.trim()?.lowercase(Locale.ROOT) == "permission"
            VideoManager.State.READY -> child.attributes["video"]?.trim()?.lowercase(Locale.ROOT) == "ready"
            VideoManager.State.RECORDING -> child.attributes["video"]?.trim()?.lowercase(Locale.ROOT) == "recording"
        }
    }

    // Only a RESULT_OK result with non-null data reaches VideoManager.acceptPermission; a
    // cancelled or empty result is ignored.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            VideoManager.acceptPermission(context, result.resultCode, data)
        }
    }

    // Used in the PERMISSION state: once audio is granted it goes straight on to the capture
    // permission intent, so both prompts appear in turn from one press. If audio is denied,
    // nothing more happens.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            permissionLauncher.launch(VideoManager.createPermissionIntent(context))
        }
    }

    // A missing or blank attribute falls back to "Autonica". These values are also keys of the
    // pointer handler, so changing them restarts it with the new names.
    val videoFolder = element.attributes["videoFolder"]?.trim().takeIf { !it.isNullOrEmpty() } ?: "Autonica"
    val videoName = element.attributes["videoName"]?.trim().takeIf { !it.isNullOrEmpty() } ?: "Autonica"
    // Used in the READY state: a granted audio permission starts the prepared recording directly,
    // with no capture permission step.
    val audioStartPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scope.launch {
                VideoManager.startPreparedRecordingWithGuard(context, videoFolder, videoName)
            }
        }
    }

    // Attributes of the matching state child take precedence over the element's own.
    fun effectiveAttribute(name: String): String? = stateElement?.attributes?.get(name) ?: element.attributes[name]

    // ImageCache.peek's result is the initial value, and ImageCache.load then replaces it.
    // produceState is keyed on imagePath, so switching state to one with a different image reloads
    // it.
    val imagePath = effectiveAttribute("image")?.trim() ?: ""
    val image = if (imagePath.isEmpty()) null else ImageCache.peek(imagePath)
    val loadedImage by produceState<ImageBitmap?>(initialValue = image, imagePath) {
        value = if (imagePath.isEmpty()) null else ImageCache.load(imagePath)
    }
    // Any other value, or no value, gives Fit.
    val scale = when (effectiveAttribute("imageScale")?.trim()?.lowercase(Locale.ROOT)) {
        "crop" -> ContentScale.Crop
        "stretch" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }
    // A missing attribute becomes "0", which the parsers turn into transparent or zero width.
    val background = parseVideoBackground(effectiveAttribute("background") ?: "0")
    val border = parseVideoBorder(effectiveAttribute("border") ?: "0")
    // Defaults to the normal border width, so a press shows no change unless activeBorder is set.
    // For example, "4px" becomes 4f.
    val activeBorder = effectiveAttribute("activeBorder")?.trim()?.removeSuffix("px")?.toFloatOrNull() ?: border.width
    // Milliseconds, as passed to delay, that the active border stays before the normal width
    // returns.
    val activeTime = effectiveAttribute("activeTime")?.trim()?.toLongOrNull() ?: 300L
    // Clamped to 0..45 so the touch area never collapses. For example, 10 gives a factor of 0.8
    // further down.
    val touchPadding = effectiveAttribute("touchPadding")?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceIn(0f, 45f) ?: 0f
    val indicatorChild = remember(element) {
        element.children.firstOrNull { it.type == "timerIndicator" }
    }
    // Read from the element only, never from a state child. After lowercasing, only "true" enables
    // it; "yes" or "1" leave it off.
    val recordTimeEnabled = element.attributes["recordTime"]?.trim()
        ?.lowercase(Locale.ROOT)
        ?.toBooleanStrictOrNull() == true
    // Parsed on every composition from the element's own attribute or from this default spec.
    val recordTimeText = parseVideoTimerText(
        element.attributes["recordTimeText"]
            ?: "Roboto,22%,#FFFFFF,100,center,bottom"
    )
    val timerRunning by VideoTimerManager.running.collectAsState()
    val timerStartedAtMs by VideoTimerManager.startedAtMs.collectAsState()
    var timerElapsedMs by remember { mutableLongStateOf(0L) }

    // Restarts whenever running or the start time changes, which cancels the previous loop. While
    // running it polls every 100 ms. coerceAtLeast keeps a start time later than now from showing
    // negative time.
    LaunchedEffect(timerRunning, timerStartedAtMs) {
        if (!timerRunning) {
            timerElapsedMs = 0L
            return@LaunchedEffect
        }
        while (true) {
            timerElapsedMs = (SystemClock.elapsedRealtime() - timerStartedAtMs).coerceAtLeast(0L)
            delay(100L)
        }
    }
    // Keyed on border.width, so a state switch that changes the configured width resets the
    // current width at once.
    var currentBorder by remember(border.width) {
        mutableStateOf(border.width)
    }
    // Starts at 0 so the reset effect does nothing on first composition. Each press increments it,
    // which restarts the effect and cancels any pending delay, so rapid presses extend the
    // highlight.
    var borderResetToken by remember {
        mutableLongStateOf(0L)
    }

    // After a press highlights the border, restore the normal width once activeTime has passed.
    LaunchedEffect(borderResetToken, activeTime, border.width) {
        if (borderResetToken == 0L) return@LaunchedEffect
        delay(activeTime)
        currentBorder = border.width
    }

    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // Radius is a percent of the height. For example, 50 on a 200 px tall button gives a 100
        // px corner, a pill shape.
        val radius = effectiveAttribute("radius")?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
        val shape = RoundedCornerShape(with(density) { (radius * maxHeightPx / 100f).toDp() })
        // touchPadding shrinks the touchable area on each side by that percentage.
        val contentScaleFactor = (1f - (touchPadding * 2f / 100f)).coerceIn(0.1f, 1f)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background, shape),
            contentAlignment = Alignment.Center
        ) {
            // Nothing is drawn until a bitmap exists; the image is clipped to the same rounded
            // shape as the background.
            loadedImage?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(shape),
                    contentScale = scale
                )
            }

            // The time text shows only while recording. Otherwise the text is absent, though
            // timerElapsedMs still updates.
            if (recordTimeEnabled && videoState == VideoManager.State.RECORDING) {
                // Size is a percent of the height. For example, 22% of 200 px is 44 px, converted
                // to sp.
                val textSize = with(density) {
                    (recordTimeText.sizePercent * maxHeightPx / 100f).toSp()
                }
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = videoTimerAlignment(recordTimeText.horizontal, recordTimeText.vertical)
                ) {
                    Text(
                        text = formatButtonTimer(timerElapsedMs),
                        color = recordTimeText.color,
                        fontSize = textSize,
                        fontFamily = FontFamily.Default,
                        textAlign = videoTimerTextAlign(recordTimeText.horizontal)
                    )
                }
            }

            // The overlay is drawn in every state; when the timer is not running it receives 0.
            indicatorChild?.let { TimerIndicatorOverlay(it, timerElapsedMs, Modifier.fillMaxSize()) }

            // Drawn after the image and text, and centered and shrunk by contentScaleFactor, so
            // presses near the edges fall outside it.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(this@BoxWithConstraints.maxWidth * contentScaleFactor, this@BoxWithConstraints.maxHeight * contentScaleFactor)
                    .pointerInput(videoState, videoFolder, videoName, activeBorder, activeTime, touchPadding) {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only Press events act; moves and releases are ignored, and no
                                // event is consumed.
                                if (event.type == PointerEventType.Press) {
                                    // The border widens before the state action so the highlight
                                    // shows even if a launcher opens another screen.
                                    currentBorder = activeBorder
                                    borderResetToken += 1
                                    when (videoState) {
                                        VideoManager.State.PERMISSION -> {
                                            // Audio permission is checked first. Only with it
                                            // granted does the press go directly to the capture
                                            // permission intent.
                                            if (!VideoManager.hasAudioPermission(context)) {
                                                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                            } else {
                                                permissionLauncher.launch(VideoManager.createPermissionIntent(context))
                                            }
                                        }
                                        VideoManager.State.READY -> {
                                            if (!VideoManager.hasAudioPermission(context)) {
                                                audioStartPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                            } else {
                                                // startPreparedRecordingWithGuard is run in the
                                                // composition's coroutine scope.
                                                scope.launch {
                                                    VideoManager.startPreparedRecordingWithGuard(context, videoFolder, videoName)
                                                }
                                            }
                                        }
                                        VideoManager.State.RECORDING -> VideoManager.stop()
                                    }
                                }
                            }
                        }
                    }
            )

            // Drawn last, so the border sits over the image and time text; its width follows
            // currentBorder in dp.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(currentBorder.dp, border.color, shape)
            )
        }
    }
}

/**
 * For example, 3,725,000 ms is 3725 s, giving 1 h 2 min 5 s and "01:02:05"; 65,000 ms gives
 * "01:05". Locale.US fixes the digit format.
 */
private fun formatButtonTimer(elapsedMs: Long): String {
    val totalSeconds = elapsedMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/**
 * Reads comma fields by position: 1 is size percent, 2 a hex color, 3 opacity, 4 horizontal and 5
 * vertical. A missing or unparsable field falls back to 22, white, 100, center or bottom.
 */
private fun parseVideoTimerText(source: String): VideoButtonTimerText {
    val parts = source.split(",")
    return VideoButtonTimerText(
        sizePercent = parts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 22f,
        color = parseVideoColor(parts.getOrNull(2)?.trim() ?: "#FFFFFF", parts.getOrNull(3)?.trim()?.toFloatOrNull() ?: 100f),
        horizontal = parts.getOrNull(4)?.trim()?.lowercase(Locale.ROOT) ?: "center",
        vertical = parts.getOrNull(5)?.trim()?.lowercase(Locale.ROOT) ?: "bottom"
    )
}

/**
 * An unknown vertical value uses the middle row, and "left"/"start" and "right"/"end" are treated
 * alike, so "right,middle" gives CenterEnd.
 */
private fun videoTimerAlignment(horizontal: String, vertical: String): Alignment {
    return when (vertical) {
        "top" -> when (horizontal) {
            "left", "start" -> Alignment.TopStart
            "right", "end" -> Alignment.TopEnd
            else -> Alignment.TopCenter
        }
        "bottom" -> when (horizontal) {
            "left", "start" -> Alignment.BottomStart
            "right", "end" -> Alignment.BottomEnd
            else -> Alignment.BottomCenter
        }
        else -> when (horizontal) {
            "left", "start" -> Alignment.CenterStart
            "right", "end" -> Alignment.CenterEnd
            else -> Alignment.Center
        }
    }
}

private fun videoTimerTextAlign(horizontal: String): TextAlign {
    return when (horizontal) {
        "left", "start" -> TextAlign.Start
        "right", "end" -> TextAlign.End
        else -> TextAlign.Center
    }
}

/**
 * Splits on whitespace: token 0 is the width with "px" stripped and token 2 the color at full
 * opacity. For example, "2px solid #FF0000" gives width 2 in red; with no token 2 the color is
 * black.
 */
private fun parseVideoBorder(source: String): VideoBorder {
    if (source.isBlank() || source.trim() == "0") return VideoBorder(0f, Color.Transparent)
    val parts = source.trim().split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseVideoColor(parts.getOrNull(2) ?: "#000000", 100f)
    return VideoBorder(width, color)
}

/**
 * Format is "color,opacity". A first field without "#" gives transparent, and "#000000,50" gives
 * black at 50% alpha.
 */
private fun parseVideoBackground(source: String): Color {
    if (source.isBlank() || source.trim() == "0") return Color.Transparent
    val parts = source.split(",")
    val color = parts.getOrNull(0)?.trim() ?: "#000000"
    if (!color.startsWith("#")) return Color.Transparent
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseVideoColor(color, opacity)
}

/**
 * Six hex digits are RRGGBB with alpha from opacity. Eight are AARRGGBB with both alphas
 * multiplied, so "#80FF0000" at 50 gives about 0.502 × 0.5 ≈ 0.25. Any other length gives black at
 * that opacity, and an unparsable pair reads as 0, or 255 for alpha.
 */
private fun parseVideoColor(color: String, opacity: Float): Color {
    val hex = color.removePrefix("#").trim()
    val percent = opacity.coerceIn(0f, 100f) / 100f
    return when (hex.length) {
        6 -> Color(
            red = (hex.substring(0, 2).toIntOrNull(16) ?: 0) / 255f,
            green = (hex.substring(2, 4).toIntOrNull(16) ?: 0) / 255f,
            blue = (hex.substring(4, 6).toIntOrNull(16) ?: 0) / 255f,
            alpha = percent
        )
        8 -> {
            val a = (hex.substring(0, 2).toIntOrNull(16) ?: 255) / 255f
            Color(
                red = (hex.substring(2, 4).toIntOrNull(16) ?: 0) / 255f,
                green = (hex.substring(4, 6).toIntOrNull(16) ?: 0) / 255f,
                blue = (hex.substring(6, 8).toIntOrNull(16) ?: 0) / 255f,
                alpha = percent * a
            )
        }
        else -> Color(0f, 0f, 0f, percent)
    }
}
