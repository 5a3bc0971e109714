/*
 * Adapts SwitchContainerElement to the three-argument renderer call, passing element, modifier and
 * onNavigate through unchanged, so every navigation String the container raises goes straight back
 * to the caller.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.SwitchContainerElement
import com.example.autonica.xml.XmlElement

internal object SwitchContainerElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // Forwards onNavigate. Dropping it here would leave this element no navigation callback.
        SwitchContainerElement(element = element, modifier = modifier, onNavigate = onNavigate)
    }
}
