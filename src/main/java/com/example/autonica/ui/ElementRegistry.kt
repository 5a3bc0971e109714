package com.example.autonica.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.autonica.ComposeTimingTracker
import com.example.autonica.xml.XmlElement

object ElementRegistry {

    /**
     * Keyed by the exact, case-sensitive element type string. Renderers whose lambda ignores the
     * third argument never receive the navigation callback.
     */
    private val renderers: Map<
        String,
        @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit
        > = mapOf(

        "button" to { e, m, n -> ComposeButton(e, m, n) },
        "galleryTree" to { e, m, n -> GalleryTreeElement(e, m, n) },
        "image" to { e, m, _ -> ImageElement(e, m) },
        "text" to { e, m, _ -> TextElement(e, m) },
        "photoButton" to { e, m, n -> PhotoButtonElement(e, m, n) },
        "cameraButton" to { e, m, n -> CameraButtonElement(e, m, n) },
        "cameraVideoButton" to { e, m, n -> CameraVideoButtonElement(e, m, n) },
        "videoButton" to { e, m, n -> VideoButtonElement(e, m, n) },
        "videoTimer" to { e, m, _ -> VideoTimerElement(e, m) },
        "oscilloscopeColors" to { e, m, _ -> OscilloscopeColorsElement(e, m) },
        "protocol" to { e, m, n -> ProtocolElement(e, m, n) },
        "updateFiles" to { e, m, n -> UpdateFilesElement(e, m, n) },
        "progressBar" to { e, m, _ -> ProgressBarElement(e, m) },
        "slider" to { e, m, _ -> SliderElement(e, m) },
        "oscilloscope" to { e, m, _ -> OscilloscopeElement(e, m) },
        "indicator" to { e, m, n -> IndicatorElement(e, m, n) },
        "controlIndicator" to { e, m, _ -> ControlIndicatorElement(e, m) },
        "switchContainer" to { e, m, _ -> SwitchContainerElement(e, m) },
        "container" to { e, m, _ -> ContainerElement(e, m) },
        "firmwareVersions" to { e, m, _ -> FirmwareVersionsElement(e, m) },
        "userTable" to { e, m, n -> UserTableElement(e, m, n) },
        "input" to { e, m, _ -> InputElement(e, m) },
        "regulatorInfoConfig" to { e, m, n -> RegulatorInfoConfigElement(e, m, n) },
        "regulatorComInfo" to { e, m, n -> RegulatorComInfoElement(e, m, n) },
        "languageMenu" to { e, m, _ -> LanguageMenuElement(e, m) },
        "bluetoothSearch" to { e, m, n -> BluetoothSearchElement(e, m, n) },
        "warning" to { e, m, n -> WarningElement(e, m, n) }
    )

    @Composable
    fun Render(
        element: XmlElement,
        modifier: Modifier,
        elementWidth: Dp,
        elementHeight: Dp,
        onNavigate: (String) -> Unit
    ) {
        val tracker = ComposeTimingTracker
        // Falls back from name to id to an empty string so the session label is always built;
        // recordElement below receives null instead when both are absent.
        val elementName = element.attributes["name"] ?: element.attributes["id"] ?: ""
        val sessionId = tracker.hostStart("registry:${element.type}:$elementName", element)
        val renderer = renderers[element.type]
        // An unregistered type composes nothing, not even the Box, and its tracker session gets no
        // further checkpoints.
        if (renderer == null) {
            println("XML ELEMENT NOT REGISTERED: ${element.type}")
            return
        }
        // The enclosing element's height becomes the parent height for the rendered element
        val parentHeight = localXmlCurrentElementHeight.current
        tracker.checkpoint(sessionId, "REGISTRY_PREPARE")

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // parentHeight must be read before this provider, since inside it
            // localXmlCurrentElementHeight already holds this element's own height.
            CompositionLocalProvider(
                localXmlParentHeight provides parentHeight,
                localXmlCurrentElementWidth provides elementWidth,
                localXmlCurrentElementHeight provides elementHeight
            ) {
                // Times only the renderer call within this composition pass; layout and drawing
                // happen later and are not included.
                val rendererStartNs = SystemClock.elapsedRealtimeNanos()
                // The renderer fills the Box, whose size comes from the caller's modifier.
                renderer(element, Modifier.fillMaxSize(), onNavigate)
                val rendererDurationNs = SystemClock.elapsedRealtimeNanos() - rendererStartNs
                tracker.recordElement(
                    type = element.type,
                    name = (element.attributes["name"] ?: element.attributes["id"]),
                    durationNanos = rendererDurationNs
                )
                tracker.measuredOperation(sessionId, "REGISTRY_RENDERER_COMPOSE", rendererStartNs)
            }
        }
    }

    fun contains(type: String): Boolean =
        renderers.containsKey(type)

    fun count(): Int = renderers.size
}
