/*
 * Maps each XML element's type string to the composable that draws it, and renders one element
 * inside a Box that takes the caller's modifier. Render looks up the renderer and publishes the
 * element's width and height, and the enclosing element's height, through composition locals. It
 * then composes the renderer at full size within that Box. ComposeTimingTracker receives a session
 * keyed by type and name, a checkpoint, and the measured renderer time.
 */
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
     * Keys must equal element.type exactly and are case-sensitive, so a type missing here is never
     * rendered; each renderer takes the element, a modifier and the navigation callback.
     */
    private val renderers: Map<
        String,
        @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit
        > = mapOf(

        "button" to ElementRenderers.button,
        "galleryTree" to ElementRenderers.galleryTree,
        "image" to ElementRenderers.image,
        "text" to ElementRenderers.text,
        "photoButton" to ElementRenderers.photoButton,
        "cameraButton" to ElementRenderers.cameraButton,
        "cameraVideoButton" to ElementRenderers.cameraVideoButton,
        "videoButton" to ElementRenderers.videoButton,
        "videoTimer" to ElementRenderers.videoTimer,
        "oscilloscopeColors" to ElementRenderers.oscilloscopeColors,
        "protocol" to ElementRenderers.protocol,
        "updateFiles" to ElementRenderers.updateFiles,
        "progressBar" to ElementRenderers.progressBar,
        "slider" to ElementRenderers.slider,
        "oscilloscope" to ElementRenderers.oscilloscope,
        "indicator" to ElementRenderers.indicator,
        "controlIndicator" to ElementRenderers.controlIndicator,
        "switchContainer" to ElementRenderers.switchContainer,
        "container" to ElementRenderers.container,
        "firmwareVersions" to ElementRenderers.firmwareVersions,
        "userTable" to ElementRenderers.userTable,
        "input" to ElementRenderers.input,
        "regulatorInfoConfig" to ElementRenderers.regulatorInfoConfig,
        "regulatorComInfo" to ElementRenderers.regulatorComInfo,
        "languageMenu" to ElementRenderers.languageMenu,
        "bluetoothSearch" to ElementRenderers.bluetoothSearch,
        "warning" to ElementRenderers.warning
    )

    @Composable
    fun Render(
        element: XmlElement,
        modifier: Modifier,
        elementWidth: Dp,
        elementHeight: Dp,
        onNavigate: (String) -> Unit
    ) {
        // Uses the name attribute, then id, so the timing session label still forms when an
        // element has neither.
        val elementName = element.attributes["name"] ?: element.attributes["id"] ?: ""
        val sessionId = ComposeTimingTracker.hostStart("registry:${element.type}:$elementName", element)
        val renderer = renderers[element.type]
        // An unknown type only prints a console line and draws nothing, so the rest of the page
        // still composes.
        if (renderer == null) {
            println("XML ELEMENT NOT REGISTERED: ${element.type}")
            return
        }
        // The enclosing element's height becomes the parent height for the rendered element
        val parentHeight = LocalXmlCurrentElementHeight.current
        ComposeTimingTracker.checkpoint(sessionId, "REGISTRY_PREPARE")

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // parentHeight must be read before this provider, since inside it
            // LocalXmlCurrentElementHeight already holds this element's own height.
            CompositionLocalProvider(
                LocalXmlParentHeight provides parentHeight,
                LocalXmlCurrentElementWidth provides elementWidth,
                LocalXmlCurrentElementHeight provides elementHeight
            ) {
                // This measures the time spent running the renderer's composable body in this
                // composition pass, not its layout or drawing.
                val rendererStartNs = SystemClock.elapsedRealtimeNanos()
                // The renderer always fills the Box, so its size comes from the caller's modifier;
                // elementWidth and elementHeight reach it only through the locals above.
                renderer(element, Modifier.fillMaxSize(), onNavigate)
                val rendererDurationNs = SystemClock.elapsedRealtimeNanos() - rendererStartNs
                ComposeTimingTracker.recordElement(
                    type = element.type,
                    name = (element.attributes["name"] ?: element.attributes["id"]),
                    durationNanos = rendererDurationNs
                )
                ComposeTimingTracker.measuredOperation(sessionId, "REGISTRY_RENDERER_COMPOSE", rendererStartNs)
            }
        }
    }

    /**
     * Lets callers check that a type is registered before calling Render, which would otherwise
     * print and skip it.
     */
    fun contains(type: String): Boolean =
        renderers.containsKey(type)

    /**
     * Returns the number of registered types, which is 27 for the map above.
     */
    fun count(): Int = renderers.size
}
