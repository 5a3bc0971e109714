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

        "button" to `ComposableSingletons$ElementRegistryKt`.lambda_1,
        "galleryTree" to `ComposableSingletons$ElementRegistryKt`.lambda_2,
        "image" to `ComposableSingletons$ElementRegistryKt`.lambda_3,
        "text" to `ComposableSingletons$ElementRegistryKt`.lambda_4,
        "photoButton" to `ComposableSingletons$ElementRegistryKt`.lambda_5,
        "cameraButton" to `ComposableSingletons$ElementRegistryKt`.lambda_6,
        "cameraVideoButton" to `ComposableSingletons$ElementRegistryKt`.lambda_7,
        "videoButton" to `ComposableSingletons$ElementRegistryKt`.lambda_8,
        "videoTimer" to `ComposableSingletons$ElementRegistryKt`.lambda_9,
        "oscilloscopeColors" to `ComposableSingletons$ElementRegistryKt`.lambda_10,
        "protocol" to `ComposableSingletons$ElementRegistryKt`.lambda_11,
        "updateFiles" to `ComposableSingletons$ElementRegistryKt`.lambda_12,
        "progressBar" to `ComposableSingletons$ElementRegistryKt`.lambda_13,
        "slider" to `ComposableSingletons$ElementRegistryKt`.lambda_14,
        "oscilloscope" to `ComposableSingletons$ElementRegistryKt`.lambda_15,
        "indicator" to `ComposableSingletons$ElementRegistryKt`.lambda_16,
        "controlIndicator" to `ComposableSingletons$ElementRegistryKt`.lambda_17,
        "switchContainer" to `ComposableSingletons$ElementRegistryKt`.lambda_18,
        "container" to `ComposableSingletons$ElementRegistryKt`.lambda_19,
        "firmwareVersions" to `ComposableSingletons$ElementRegistryKt`.lambda_20,
        "userTable" to `ComposableSingletons$ElementRegistryKt`.lambda_21,
        "input" to `ComposableSingletons$ElementRegistryKt`.lambda_22,
        "regulatorInfoConfig" to `ComposableSingletons$ElementRegistryKt`.lambda_23,
        "regulatorComInfo" to `ComposableSingletons$ElementRegistryKt`.lambda_24,
        "languageMenu" to `ComposableSingletons$ElementRegistryKt`.lambda_25,
        "bluetoothSearch" to `ComposableSingletons$ElementRegistryKt`.lambda_26,
        "warning" to `ComposableSingletons$ElementRegistryKt`.lambda_27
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
        val parentHeight = LocalXmlCurrentElementHeight.current
        tracker.checkpoint(sessionId, "REGISTRY_PREPARE")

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
