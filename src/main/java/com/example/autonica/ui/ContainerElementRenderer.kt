/*
 * Adapts ContainerElement to the shared three-argument renderer signature and hands element and
 * modifier through exactly as given.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ContainerElement
import com.example.autonica.xml.XmlElement

internal object ContainerElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // Forwards onNavigate. Without it, this container would get no navigation callback.
        ContainerElement(element = element, modifier = modifier, onNavigate = onNavigate)
    }
}
