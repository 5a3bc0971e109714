/*
 * Places one parsed XML element in the available space by scaling its fractional position and size
 * against the parent constraints, then renders it through ElementRegistry.Render. Around each
 * phase it reports to ComposeTimingTracker: a session starts each time the host composes,
 * checkpoints mark points before, inside and after the BoxWithConstraints content, and measured
 * operations time geometry setup, the render call and the delay until layout positions the
 * element.
 */
package com.example.autonica.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.example.autonica.ComposeTimingTracker
import com.example.autonica.xml.XmlElement

@Composable
fun XmlElementHost(
    element: XmlElement,
    modifier: Modifier = Modifier.fillMaxSize(),
    onNavigate: (String) -> Unit
) {
    // Timing label: the name attribute, else id, else the element type.
    val hostId = element.attributes["name"] ?: element.attributes["id"] ?: element.type
    val timingSession = ComposeTimingTracker.hostStart(hostId, element)
    ComposeTimingTracker.checkpoint(timingSession, "HOST_PREPARE")

    BoxWithConstraints(modifier = modifier) {
        ComposeTimingTracker.checkpoint(timingSession, "HOST_BOX_SUBCOMPOSITION_WAIT")
        val geometryPrepareStart = SystemClock.elapsedRealtimeNanos()
        // Fractions scale the max constraints, so width 0.5 in a 400dp parent gives 200dp, and x
        // 0.25 offsets 100dp.
        val elementHeight = maxHeight * element.height
        val elementWidth = maxWidth * element.width
        val density = LocalDensity.current
        // The normalized sizes go to Render separately. The modifier keeps the raw scaled size.
        val sanitizedWidth = normalizedXmlElementDimension(
            elementWidth,
            maxWidth,
            density
        )
        val sanitizedHeight = normalizedXmlElementDimension(
            elementHeight,
            maxHeight,
            density
        )
        // Remembered per session, so recomposition with the same session reuses the callback. Each
        // positioning reports latency since the session was created.
        val onElementPositioned = remember(timingSession) {
            { _: LayoutCoordinates ->
                if (timingSession != null) {
                    ComposeTimingTracker.measuredOperation(
                        timingSession,
                        "HOST_TO_LAYOUT_LATENCY",
                        timingSession.createdNanos
                    )
                }
            }
        }
        val elementModifier = Modifier
            // Position and size child with relative scaling
            .offset(maxWidth * element.x, maxHeight * element.y)
            .size(elementWidth, elementHeight)
            .onGloballyPositioned(onElementPositioned)
        // Recorded before rendering, so it covers only the size and modifier work.
        ComposeTimingTracker.measuredOperation(
            timingSession,
            "HOST_GEOMETRY_PREPARE",
            geometryPrepareStart
        )
        // Children see the parent's maxHeight here, not this element's scaled height.
        CompositionLocalProvider(
            LocalXmlCurrentElementHeight provides maxHeight
        ) {
            val renderCallStart = SystemClock.elapsedRealtimeNanos()
            ElementRegistry.Render(
                element,
                elementModifier,
                sanitizedWidth,
                sanitizedHeight,
                onNavigate
            )
            ComposeTimingTracker.measuredOperation(
                timingSession,
                "HOST_RENDER_TREE_CALL",
                renderCallStart
            )
        }
    }
    // BoxWithConstraints composes its content during measurement, so this checkpoint can be
    // reached before the inner ones.
    ComposeTimingTracker.checkpoint(timingSession, "HOST_AFTER_BOX_CALL")
}
