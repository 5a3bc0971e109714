/*
 * Renders one XML-described image element as a Compose box, first deciding whether an
 * update-indicator element should be hidden at all. It then picks the image path from the active
 * state child, else from the Bluetooth connection state, else from the base image. State children
 * are matched against the latest dispatched message for their command, and the matching state can
 * override the image, opacity, background, border and radius. The private parsers turn attribute
 * text into state byte values, border data and colors.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.resources.ImageCache
import com.example.autonica.update.UpdateFileManager
import com.example.autonica.update.UpdateFileSettingsManager
import com.example.autonica.update.UpdateManager
import com.example.autonica.update.UpdateStateStore
import com.example.autonica.update.UpdateTargetStore
import com.example.autonica.xml.XmlElement

@Composable
fun ImageElement(
    element: XmlElement,
    modifier: Modifier
) {
    // A blank or whitespace-only updateFile counts as absent, so it neither marks the element as
    // an update resource nor becomes the key.
    val requiredUpdateFile = element.attributes["updateFile"]?.trim()?.takeIf { it.isNotEmpty() }
    val elementName = element.attributes["name"].orEmpty().trim()
    val isExternalUpdateIndicator =
        elementName.equals("external_update_available", ignoreCase = true)
    val isTabletUpdateIndicator = elementName.equals("tablet_update_available", ignoreCase = true)
    val isModeGeneratorUpdateIndicator =
        elementName.equals("mode_generator_update", ignoreCase = true)
    val updateTargetFile by UpdateTargetStore.updateFile.collectAsState()
    val shouldEvaluateAppUpdate =
        isTabletUpdateIndicator || isModeGeneratorUpdateIndicator
    // Settings and revision are subscribed to only for tablet and mode-generator indicators; every
    // other element gets null and 0L.
    val appSettings = if (shouldEvaluateAppUpdate) {
        UpdateFileSettingsManager.settings.collectAsState().value
    } else {
        null
    }
    val appUpdateRevision = if (shouldEvaluateAppUpdate) {
        UpdateFileManager.revision.collectAsState().value
    } else {
        0L
    }
    val hasUpdateResource = isExternalUpdateIndicator ||
        isModeGeneratorUpdateIndicator ||
        requiredUpdateFile != null

    // The key falls back in order: the explicit updateFile, then the connected firmware device
    // type, then the stored update target, then an empty string.
    val updateFileKey = if (hasUpdateResource) {
        requiredUpdateFile
            ?: UpdateManager.getConnectedFirmwareDeviceType()
            ?: updateTargetFile
            ?: ""
    } else {
        ""
    }
    val currentFirmwareVersion = if (hasUpdateResource) {
        UpdateStateStore.state(updateFileKey)
            .collectAsState().value
    } else {
        null
    }
    val latestFirmwareVersion = if (hasUpdateResource) {
        UpdateManager.getLatestFirmwareVersion(updateFileKey)?.version
    } else {
        null
    }
    val bluetoothState = BluetoothUiState.state.collectAsState().value
    // Firmware counts as available only while connected, with both versions known, and
    // compareVersionStrings placing the current version before the latest.
    val connectedFirmwareAvailable =
        bluetoothState == BluetoothUiState.State.CONNECTED &&
            currentFirmwareVersion != null &&
            latestFirmwareVersion != null &&
            UpdateManager.compareVersionStrings(
                currentFirmwareVersion,
                latestFirmwareVersion
            ) < 0
    val pendingAppUpdateAvailable = if (shouldEvaluateAppUpdate) {
        // Keyed on the app file and the revision, so the APK check reruns only when the file name
        // changes or UpdateFileManager bumps its revision; the file is looked up under the
        // "update/" prefix.
        remember(appSettings?.appFile, appUpdateRevision) {
            appSettings?.appFile?.let { UpdateFileManager.isApkUpdateAvailable("update/$it") } == true
        }
    } else {
        false
    }
    // Update indicators are only shown while the matching update is pending.
    val hideImage = when {
        isExternalUpdateIndicator -> !connectedFirmwareAvailable
        // The mode-generator indicator stays visible if either a firmware update or an app update
        // is pending.
        isModeGeneratorUpdateIndicator ->
            !connectedFirmwareAvailable && !pendingAppUpdateAvailable
        isTabletUpdateIndicator -> !pendingAppUpdateAvailable
        // Any other element with an updateFile attribute acts as a firmware indicator for that
        // file.
        requiredUpdateFile != null -> !connectedFirmwareAvailable
        else -> false
    }
    // Returning here composes nothing, not even the background or border box.
    if (hideImage) return

    val stateElements = element.children.filter { it.type.equals("state", ignoreCase = true) }
    // Only the first non-blank command among the state children is used, so states naming a
    // different command can never become active.
    val stateCommand = stateElements.firstNotNullOfOrNull { state ->
        state.attributes["command"]?.trim()?.takeIf { it.isNotEmpty() }
    }
    val latestElementMessage = if (stateCommand != null) {
        CommandDispatcher.state(stateCommand).collectAsState().value
    } else {
        // When no state has a command, it still subscribes, using Int.MIN_VALUE as the key;
        // activeState then stays null, because no state's command equals a null stateCommand.
        CommandDispatcher.state(kotlin.Int.MIN_VALUE).collectAsState().value
    }
    // The active state is the first one whose command and attribute match the latest message.
    val activeState = latestElementMessage?.let { message ->
        stateElements.firstOrNull { state ->
            val command = state.attributes["command"]?.trim()
            // Both sides are compared as their low byte: a state attribute "0x1F" gives 31, which
            // matches a message attribute of 0x11F.
            val stateValue = parseImageStateAttribute(state.attributes["attribute"])
            command != null &&
                command == stateCommand &&
                stateValue != null &&
                (message.attribute and 0xFF) == stateValue
        }
    }
    val basePath = element.attributes["image"]?.trim().orEmpty()
    // Only "true", in any letter case, enables Bluetooth-dependent images; any other value or a
    // missing attribute leaves the base path.
    val btState = element.attributes["btState"]?.trim()
        ?.lowercase()
        ?.toBooleanStrictOrNull() == true
    val connectionPath = if (btState) {
        when (bluetoothState) {
            BluetoothUiState.State.DISCONNECTED -> element.attributes["btDisconnectedImage"]
                ?.trim()?.takeIf { it.isNotEmpty() } ?: basePath
            // While connecting, the image falls back first to the disconnected image and then to
            // the base image.
            BluetoothUiState.State.CONNECTING -> element.attributes["btConnectingImage"]
                ?.trim()?.takeIf { it.isNotEmpty() }
                ?: element.attributes["btDisconnectedImage"]
                    ?.trim()?.takeIf { it.isNotEmpty() }
                ?: basePath
            BluetoothUiState.State.CONNECTED -> element.attributes["btConnectedImage"]
                ?.trim()?.takeIf { it.isNotEmpty() } ?: basePath
        }
    } else {
        basePath
    }
    // An image on the active state overrides every connection-based choice.
    val imagePath = activeState?.attributes?.get("image")?.trim()?.takeIf { it.isNotEmpty() }
        ?: connectionPath

    // peek supplies an already cached bitmap for the first frame; produceState restarts whenever
    // imagePath changes and replaces it with the loaded result; an empty path yields null.
    val cachedImage: ImageBitmap? = if (imagePath.isEmpty()) null else ImageCache.peek(imagePath)
    val imageBitmap by produceState(
        initialValue = cachedImage,
        key1 = imagePath
    ) {
        value = if (imagePath.isEmpty()) null else ImageCache.load(imagePath)
    }
    val imageScale = when (element.attributes["imageScale"]?.trim()?.lowercase()) {
        "crop" -> ContentScale.Crop
        "stretch" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }
    // A percentage, e.g. "50%" gives 0.5 and "150" clamps to 1.0. A state's opacity attribute wins
    // whenever present, even when unparsable, which then gives 1.0 instead of the element's value.
    val opacity = (activeState?.attributes?.get("opacity") ?: element.attributes["opacity"])
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceIn(0f, 100f)
        ?.let { it / 100f }
        ?: 1f
    // "0" is the default and resolves to a transparent background.
    val backgroundColor = parseImageBackground(
        value = activeState?.attributes?.get("background")
            ?: element.attributes["background"]
            ?: "0"
    )
    val borderData = parseImageBorder(
        value = activeState?.attributes?.get("border")
            ?: element.attributes["border"]
            ?: "0"
    )

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // Corner radius is given as a percentage of the available height.
        val radiusPercent = (activeState?.attributes?.get("radius") ?: element.attributes["radius"])
            ?.trim()
            ?.removeSuffix("%")
            ?.toFloatOrNull() ?: 0f
        // E.g. a 200px maximum height with radius 10 gives a 20px corner, converted back to dp;
        // the percentage is not clamped.
        val shape = RoundedCornerShape(
            size = with(density) { (maxHeightPx * radiusPercent / 100f).toDp() }
        )

        // Background, border and image clip share one shape; the border width is read as dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor, shape)
                .border(
                    width = Dp(borderData.width),
                    color = borderData.color,
                    shape = shape
                ),
            contentAlignment = Alignment.Center
        ) {
            // With no bitmap yet, only the background and border are drawn.
            imageBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(shape)
                        .alpha(opacity),
                    contentScale = imageScale
                )
            }
        }
    }
}

/**
 * Tries a named command from CommandManager first, then hex with a 0x prefix, then decimal; every
 * result is masked to its low byte, so "300" becomes 44 and a bare "0x" gives null.
 */
private fun parseImageStateAttribute(rawValue: String?): Int? {
    val token = rawValue?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    CommandManager.getCommand(token)?.let { return it and 0xFF }
    val parsed = if (token.startsWith("0x", true)) {
        token.substring(2).toIntOrNull(16)
    } else {
        token.toIntOrNull()
    }
    return parsed?.and(0xFF)
}

private fun parseImageBorder(value: String): ImageBorderData {
    if (value.trim() == "0" || value.isBlank()) return ImageBorderData(0f, Color.Transparent)
    // Read as "width style color", e.g. "2px solid #FF0000" gives width 2 and opaque red; the
    // middle token is ignored and a missing color becomes black.
    val parts = value.trim().split(Regex("\\s+"))
    // An unparsable width becomes 0, which draws no visible border.
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseImageColor(parts.getOrNull(2) ?: "#000000", 100f)
    return ImageBorderData(width, color)
}

private fun parseImageBackground(value: String): Color {
    if (value.trim() == "0" || value.isBlank()) return Color.Transparent
    // Format "#RRGGBB,opacity", e.g. "#00FF00,50" gives green at alpha 0.5; a missing opacity
    // means 100.
    val parts = value.split(",")
    val colorText = parts.getOrNull(0)?.trim() ?: "#000000"
    // Any color text without a leading '#' makes the background transparent.
    if (!colorText.startsWith("#")) return Color.Transparent
    return parseImageColor(colorText, parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f)
}

private fun parseImageColor(colorString: String, opacity: Float): Color {
    val clean = colorString.removePrefix("#").trim()
    val safeOpacity = opacity.coerceIn(0f, 100f) / 100f
    // Six digits use the opacity alone, while eight digits are AARRGGBB and multiply it, e.g.
    // "#80FF0000" at 100 gives red at about 0.502. Other lengths give black with the opacity, and
    // unreadable digit pairs fall back to 0, or 255 for alpha.
    return when (clean.length) {
        6 -> {
            val r = clean.substring(0, 2).toIntOrNull(16) ?: 0
            val g = clean.substring(2, 4).toIntOrNull(16) ?: 0
            val b = clean.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, safeOpacity)
        }
        8 -> {
            val a = clean.substring(0, 2).toIntOrNull(16) ?: 255
            val r = clean.substring(2, 4).toIntOrNull(16) ?: 0
            val g = clean.substring(4, 6).toIntOrNull(16) ?: 0
            val b = clean.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, safeOpacity * (a / 255f))
        }
        else -> Color(0f, 0f, 0f, safeOpacity)
    }
}
