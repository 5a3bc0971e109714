/*
 * Draws a single-line text field from the attributes of an XML element. A comma-separated "text"
 * attribute sets font, size, color, opacity and alignment. The field's value and enabled flag live
 * in MutableStateFlows remembered per element and name, and are handed to TextInputValues.attach
 * with an owner token when the field enters composition and detached when it leaves. Each edit is
 * clipped to maxLength, written to the flow and passed to TextInputValues.update. Font size is a
 * percentage of the height given by LocalXmlParentHeight, or of the measured maximum height when
 * that is not positive. Logs stand in only the length of a value, never its text.
 */
package com.example.autonica.ui.elements

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.example.autonica.language.LanguageManager
import com.example.autonica.owner.OwnerAuthorizationState
import com.example.autonica.ui.LocalXmlParentHeight
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.flow.MutableStateFlow

private const val INPUT_LOG_TAG = "AUTONICA_INPUT"

@Composable
fun TextInputElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    // A missing name becomes the empty string, which is still attached, updated and detached like
    // any other name.
    val name = element.attributes["name"]?.trim().orEmpty()
    val ownerEmail = name == "owner_email"
    // The owner_email field starts from the saved email and ignores any "value" attribute.
    val initialValue = if (ownerEmail) OwnerAuthorizationState.getSavedEmail(context) else element.attributes["value"].orEmpty()
    val hintSrc = element.attributes["hint"].orEmpty()
    val hintText = LanguageManager.resolve(hintSrc)
    // A negative or non-numeric maxLength becomes null, which means no limit.
    val maxLength = element.attributes["maxLength"]?.trim()?.toIntOrNull()?.takeIf { it >= 0 }
    // After lowercasing, only "true" and "false" parse, so any other text, or no attribute, leaves
    // the field active.
    val activeAttr = element.attributes["active"]?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: true
    val inputType = element.attributes["inputType"]?.trim()?.lowercase()
    // A missing or unknown inputType falls back to the plain text keyboard.
    val keyboardType = when (inputType) {
        "email" -> KeyboardType.Email
        "number" -> KeyboardType.Number
        "phone" -> KeyboardType.Phone
        else -> KeyboardType.Text
    }
    // The fields are font, size percent, color, opacity, horizontal and vertical alignment.
    // Missing trailing fields take their defaults, so "Serif,30%" stays white and fully opaque.
    val textAttr = element.attributes["text"] ?: "Roboto,40%,#FFFFFF,100,left,center"
    val textParts = textAttr.split(",")
    val fontFamilyStr = textParts.getOrNull(0)?.trim() ?: "Roboto"
    val fontFamily = parseInputFontFamily(fontFamilyStr)
    // A non-numeric size falls back to 40 percent.
    val fontSizePercent = textParts.getOrNull(1)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 40f
    val colorStr = textParts.getOrNull(2)?.trim() ?: "#FFFFFF"
    val opacity = textParts.getOrNull(3)?.trim()?.removeSuffix("%")
        ?.toFloatOrNull() ?: 100f
    val textColor = parseInputColor(colorStr, opacity)
    val horizontalAlignStr = textParts.getOrNull(4)?.trim()?.lowercase() ?: "left"
    val horizontalAlign = when (horizontalAlignStr) {
        "center" -> TextAlign.Center
        "right" -> TextAlign.Right
        else -> TextAlign.Left
    }
    val verticalAlignStr = textParts.getOrNull(5)?.trim()?.lowercase() ?: "center"
    // An unknown vertical value behaves like "center".
    val verticalAlignment = when (verticalAlignStr) {
        "top" -> Alignment.TopStart
        "center" -> Alignment.CenterStart
        "bottom" -> Alignment.BottomStart
        else -> Alignment.CenterStart
    }
    // Last reported bounds, kept so that only changed bounds are logged
    val lastLoggedBounds = remember(element, name) { arrayOfNulls<InputBounds>(1) }
    // This fresh object identifies the composition to attach, update and detach. A new element or
    // name gives a new token and new flows.
    val attachOwner = remember(element, name) { Any() }
    val valueState = remember(element, name) { MutableStateFlow(initialValue) }
    val activeState = remember(element, name) { MutableStateFlow(activeAttr) }
    val liveValue = valueState.collectAsState()
    val liveActive = activeState.collectAsState()
    // If the name or owner changes, the old registration is disposed before the new attach runs.
    DisposableEffect(name, attachOwner) {
        TextInputValues.attach(name, attachOwner, valueState, activeState)
        Log.d(INPUT_LOG_TAG, "ATTACH name=$name active=${activeState.value} value=\"${logValue(valueState.value)}\"")
        onDispose {
            TextInputValues.detach(name, attachOwner)
            Log.d(INPUT_LOG_TAG, "DETACH name=$name")
        }
    }
    // StateFlow replays its current value, so the first log line shows the starting active flag.
    LaunchedEffect(name, activeState) {
        activeState.collect {
            Log.d(INPUT_LOG_TAG, "ACTIVE name=$name active=$it")
        }
    }

    BoxWithConstraints(modifier = modifier) {
        val xmlParentHeightDp = LocalXmlParentHeight.current
        val density = LocalDensity.current
        val xmlParentHeightPx = with(density) { xmlParentHeightDp.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // For example, a 100dp parent at density 2 gives 200px, and the default 40 percent turns
        // that into an 80px font, converted to sp below.
        val resolvedHeightPx = if (xmlParentHeightPx > 0f) xmlParentHeightPx else maxHeightPx
        val textStyle = TextStyle(
            color = textColor,
            fontSize = with(density) { (resolvedHeightPx * (fontSizePercent / 100f)).toSp() },
            fontFamily = fontFamily,
            textAlign = horizontalAlign
        )
        // The change is logged before it is clipped. For example, pasting "abcdefg" with maxLength
        // 5 stores "abcde" in both the flow and TextInputValues.
        BasicTextField(
            value = liveValue.value,
            onValueChange = { newValue ->
                Log.d(INPUT_LOG_TAG, "CHANGE name=$name old=\"${logValue(liveValue.value)}\" new=\"${logValue(newValue)}\"")
                val accepted = maxLength?.let { newValue.take(it) } ?: newValue
                valueState.value = accepted
                TextInputValues.update(name, attachOwner, accepted)
                Log.d(INPUT_LOG_TAG, "STORED name=$name value=\"${logValue(valueState.value)}\"")
            },
            modifier = Modifier
                .fillMaxSize()
                .onFocusChanged { focusState ->
                    Log.d(INPUT_LOG_TAG, "FOCUS name=$name focused=${focusState.isFocused}")
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Only key-down events are logged, so one key press makes one line.
                        Log.d(INPUT_LOG_TAG, "KEY name=$name type=${keyEvent.type}")
                    }
                    // Returning false lets every key event go on to the text field.
                    false
                }
                .onGloballyPositioned { coordinates ->
                    val rootPosition = coordinates.positionInRoot()
                    val bounds = InputBounds(
                        x = rootPosition.x,
                        y = rootPosition.y,
                        width = coordinates.size.width,
                        height = coordinates.size.height
                    )
                    // The single-slot array holds the last logged bounds across callbacks without
                    // causing recomposition, so a repeated layout pass logs nothing.
                    if (lastLoggedBounds[0] != bounds) {
                        lastLoggedBounds[0] = bounds
                        Log.d(
                            INPUT_LOG_TAG,
                            "BOUNDS name=$name x=${bounds.x} y=${bounds.y} width=${bounds.width} height=${bounds.height}"
                        )
                    }
                },
            enabled = liveActive.value,
            readOnly = false,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(textColor),
            decorationBox = { innerTextField ->
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = verticalAlignment
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentAlignment = verticalAlignment
                    ) {
                        // The hint shows only while the value is empty. It is drawn at half the
                        // text's alpha, beneath the inner field in the same box, with the same
                        // alignment.
                        if (liveValue.value.isEmpty() && hintText.isNotEmpty()) {
                            Text(
                                text = hintText,
                                style = textStyle.copy(
                                    color = textStyle.color.copy(alpha = textStyle.color.alpha * 0.5f)
                                ),
                            )
                        }
                        innerTextField()
                    }
                }
            }
        )
    }
}

/**
 * Only the length reaches the log, so the typed content never appears in logcat.
 */
private fun logValue(value: String): String = "<${value.length} chars>"

/**
 * Unknown font names, like "roboto" and "default", map to the platform default family.
 */
private fun parseInputFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase()) {
        "serif", "times new roman", "times", "georgia" -> FontFamily.Serif
        "sans-serif", "sans serif", "sans", "arial", "helvetica" -> FontFamily.SansSerif
        "monospace", "courier", "courier new", "roboto mono", "mono" -> FontFamily.Monospace
        "cursive", "script" -> FontFamily.Cursive
        "roboto", "default" -> FontFamily.Default
        else -> FontFamily.Default
    }
}

private fun parseInputColor(colorString: String, opacityPercent: Float): Color {
    val hex = colorString.removePrefix("#").trim()
    // Opacity is clamped before scaling, so 150 becomes 1.0 and -10 becomes 0.
    val opacity = (opacityPercent.coerceIn(0f, 100f)) / 100f
    return when (hex.length) {
        6 -> {
            // A pair that is not valid hex makes that channel 0 rather than failing.
            val r = hex.substring(0, 2).toIntOrNull(16) ?: 0
            val g = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val b = hex.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, opacity)
        }
        8 -> {
            // Eight digits are read as alpha first and then red, green and blue. The alpha is
            // multiplied by the opacity, so "80FF0000" at 50 percent gives an alpha of about
            // 128/255 × 0.5 ≈ 0.25.
            val a = hex.substring(0, 2).toIntOrNull(16) ?: 255
            val r = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val g = hex.substring(4, 6).toIntOrNull(16) ?: 0
            val b = hex.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, (a / 255f) * opacity)
        }
        else -> {
            // Any other length, such as the three-digit "#FFF", gives black at the requested
            // opacity.
            Color(0f, 0f, 0f, opacity)
        }
    }
}
