/*
 * Shows a warning window, described by an XML element, as a Compose dialog whose open and enabled
 * state lives in WarningWindowManager under the element's name. The composable registers that
 * name, then listens to ButtonCommandDispatcher's incoming commands and updates the enabled flag
 * whenever an activeState child's command matches. It draws the dialog only while the manager
 * reports it open, taking size, colours, border and corner radius from attributes through the
 * private parsers below. Children's navigation is intercepted so that a leading warning:close
 * closes this window before the remaining commands go to the caller.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.ui.WarningWindowManager
import com.example.autonica.ui.XmlElementHost
import com.example.autonica.xml.XmlElement

import kotlinx.coroutines.flow.collectLatest

@Composable
fun WarningWindowElement(
    element: XmlElement,
    modifier: Modifier,
    onNavigate: (String) -> Unit
) {
    val name = element.attributes["name"]?.trim().orEmpty()
    // Without a name nothing is registered or listened to, and nothing is drawn.
    if (name.isEmpty())
    {
        println("WARNING WINDOW WITHOUT NAME")
        return
    }

    // Only "true" or "false", after trimming and lowercasing, are accepted; a missing or
    // unreadable value counts as true.
    val enabledWhenNoCommands = element.attributes["enabled"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: true
    val activeStateChildren = remember(element)
    {
        // activeState children only configure behaviour and are kept out of the rendered content.
        element.children.filter { it.type == "activeState" }
    }

    val activeStateCommands =
        remember(activeStateChildren)
        {
            // Entry i belongs to activeStateChildren[i], and the collector below relies on that
            // pairing; a null entry never matches.
            activeStateChildren.map { child ->
                ButtonCommandDispatcher.parse(child.attributes["command"])
            }
        }

    // Runs again when the name or the default flag changes, so the manager always holds the
    // current values.
    LaunchedEffect(name, enabledWhenNoCommands)
    {
        WarningWindowManager.register(name, enabledWhenNoCommands)
    }

    LaunchedEffect(name, activeStateChildren, activeStateCommands)
    {
        // Each matching activeState applies its own value in child order, so the last match wins:
        // matches with enabled="false" then enabled="true" leave the window enabled.
        ButtonCommandDispatcher.incoming.collectLatest { incomingCommand ->
            activeStateCommands.forEachIndexed { index, command ->
                if (command == null || !command.matches(incomingCommand)) return@forEachIndexed

                val isEnabled = activeStateChildren[index]
                    .attributes["enabled"]
                    ?.trim()
                    ?.lowercase()
                    ?.toBooleanStrictOrNull()
                    ?: true

                WarningWindowManager.setEnabled(name, isEnabled)
            }
        }
    }

    // The effects above are composed before this check, so they keep listening while the window is
    // closed.
    val isOpen = WarningWindowManager.isOpen(name)
    if (!isOpen) return

    // The defaults are 55% of the available width and 35% of the height, clamped to 1..100; the
    // radius is not clamped.
    val widthPercent = parseWarningPercent(element.attributes["width"], 55f).coerceIn(1f, 100f)
    val heightPercent = parseWarningPercent(element.attributes["height"], 35f).coerceIn(1f, 100f)
    val background = parseWarningBackground(element.attributes["background"] ?: "#202020,100")
    val border = parseWarningBorder(element.attributes["border"] ?: "2px solid #808080")
    val radiusPercent = parseWarningPercent(element.attributes["radius"], 5f)
    // Both default to false, so unless set, the window closes only through warning:close or the
    // manager.
    val dismissOutside = element.attributes["dismissOutside"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: false
    val dismissBack = element.attributes["dismissBack"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: false

    val contentChildren =
        remember(element) {
            element.children.filter { it.type != "activeState" }
        }

    Dialog(
        onDismissRequest = {
            WarningWindowManager.close(name)
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissBack,
            dismissOnClickOutside = dismissOutside,
            usePlatformDefaultWidth = false
        )
    )
    {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        )
        {
            val windowWidth = maxWidth * widthPercent / 100f
            // With maxHeight 400dp and heightPercent 35 this is 140dp; a radius of 5 then gives a
            // 7dp corner.
            val windowHeight = maxHeight * heightPercent / 100f
            // Corner radius is a percentage of the window height
            val cornerRadius = with(LocalDensity.current)
            {
                (windowHeight.toPx() * radiusPercent / 100f).toDp()
            }

            Box(
                modifier = Modifier
                    .size(windowWidth, windowHeight)
                    .background(
                        color = background,
                        shape = RoundedCornerShape(cornerRadius)
                    )
                    .border(
                        width = border.width.dp,
                        color = border.color,
                        shape = RoundedCornerShape(cornerRadius)
                    ),
                contentAlignment = Alignment.TopStart
            )
            {
                // Every child gets the full window box, so children stack from the top-left and
                // overlap unless they lay themselves out.
                contentChildren.forEach { child ->
                    XmlElementHost(
                        element = child,
                        modifier = Modifier.fillMaxSize(),
                        onNavigate = { target ->
                            val commands =
                                target
                                    .split(";")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }

                            val firstCommand = commands.firstOrNull()

                            if (firstCommand.equals("warning:close", ignoreCase = true))
                            {
                                // For "warning:close; go:home" the window closes and "go:home" is
                                // forwarded; warning:close anywhere but first is passed on
                                // untouched.
                                WarningWindowManager.close(name)

                                val remainingTarget =
                                    commands
                                        .drop(1)
                                        .takeIf { it.isNotEmpty() }
                                        ?.joinToString(";")

                                // A target that is only warning:close forwards nothing.
                                if (remainingTarget != null)
                                {
                                    onNavigate(remainingTarget)
                                }
                            }
                            else
                            {
                                // The original string is forwarded, not the trimmed list.
                                onNavigate(target)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Reads "width style colour", so "2px solid #808080" gives width 2 and grey; the middle word is
 * ignored. The number is later used as dp. A missing colour means opaque black, and an unreadable
 * width means 0.
 */
private fun parseWarningBorder(value: String): WarningBorderData
{
    if (value.trim() == "0" || value.isBlank()) return WarningBorderData(0f, Color.Transparent)

    val parts = value.trim().split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseWarningColor(parts.getOrNull(2) ?: "#000000", 100f)

    return WarningBorderData(width, color)
}

/**
 * Reads "colour,opacity" with opacity in percent, so "#202020,50" is half transparent; a missing
 * opacity means 100.
 */
private fun parseWarningBackground(value: String): Color
{
    if (value.trim() == "0" || value.isBlank()) return Color.Transparent

    val parts = value.split(",")
    val colorString = parts.getOrNull(0)?.trim() ?: "#202020"
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f

    return parseWarningColor(colorString, opacity)
}

/**
 * Opacity 0..100 becomes the alpha; for 8-digit AARRGGBB the two alphas multiply, so "#80FFFFFF"
 * at 100 gives about 0.5. Other lengths give black, and an unreadable pair becomes 0 (255 for
 * alpha).
 */
private fun parseWarningColor(colorString: String, opacity: Float): Color
{
    val hex = colorString.removePrefix("#").trim()
    val alpha = opacity.coerceIn(0f, 100f) / 100f

    return when(hex.length)
    {
        6 ->
        {
            val r = hex.substring(0, 2).toIntOrNull(16) ?: 0
            val g = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val b = hex.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, alpha)
        }

        8 ->
        {
            val a = hex.substring(0, 2).toIntOrNull(16) ?: 255
            val r = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val g = hex.substring(4, 6).toIntOrNull(16) ?: 0
            val b = hex.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, alpha * (a / 255f))
        }

        else -> Color(0f, 0f, 0f, alpha)
    }
}

private fun parseWarningPercent(value: String?, defaultValue: Float): Float
{
    // Accepts "55" or "55%"; a null or non-numeric value gives the default.
    return value?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: defaultValue
}
